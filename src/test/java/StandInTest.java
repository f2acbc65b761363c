/*
 * Starts GroupwareStandIn before each test on a free loopback port over stubs/data.xml, keeps what
 * it receives under kept in a fresh temporary folder, and stops it afterwards. Helpers copy a
 * settings file from conf with that port and optional regex edits applied, capture what a run
 * prints, load a kept properties file, and pull an attachment's expected bytes from the same data
 * file.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Starts the stand-in server in-process on a free port, with the settings that ship pointed at it. */
abstract class StandInTest {
    interface Run {
        void run() throws Exception;
    }

    @TempDir
    Path dir;
    Path kept;
    HttpServer server;

    @BeforeEach
    void startStandIn() throws Exception {
        kept = dir.resolve("kept");
        // Port 0 lets the system choose, and settings() reads the real port back from the server.
        server = GroupwareStandIn.start(Paths.get("stubs/data.xml"), 0, kept);
    }

    @AfterEach
    void stopStandIn() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** conf/name pointed at the stand-in, each regex of edits replaced by the string after it. */
    Path settings(String name, String... edits) throws IOException {
        String text = Files.readString(Paths.get("conf", name))
                .replace("localhost:18080", "localhost:" + server.getAddress().getPort());
        for (int i = 0; i < edits.length; i += 2) {
            // Edits are pattern and replacement pairs applied in order with replaceAll, so an odd
            // count throws, and $ or \ in a replacement is special.
            text = text.replaceAll(edits[i], edits[i + 1]);
        }
        Path file = dir.resolve(name);
        Files.writeString(file, text);
        return file;
    }

    /** What the run printed to standard output and error. */
    static String output(Run run) throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Output and error share one auto-flushing UTF-8 buffer, so their lines stay in the order
        // they were printed.
        PrintStream capture = new PrintStream(buffer, true, StandardCharsets.UTF_8);
        System.setOut(capture);
        System.setErr(capture);
        try {
            run.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    static Properties info(Path file) throws IOException {
        Properties info = new Properties();
        try (var reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // A UTF-8 reader keeps Japanese values intact, where load from a stream would read
            // ISO-8859-1.
            info.load(reader);
        }
        return info;
    }

    /** The bytes of the attachment with this name in the stand-in's data. */
    static byte[] attachment(String name) throws Exception {
        NodeList files = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(Paths.get("stubs/data.xml").toFile()).getElementsByTagName("file");
        for (int i = 0; i < files.getLength(); i++) {
            Element file = (Element) files.item(i);
            if (file.getAttribute("name").equals(name)) {
                // The MIME decoder skips the line breaks and spaces inside the element's text.
                return Base64.getMimeDecoder().decode(file.getTextContent().trim());
            }
        }
        throw new IllegalArgumentException(name);
    }
}
