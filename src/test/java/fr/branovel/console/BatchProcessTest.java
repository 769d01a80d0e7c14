/*
 * End-to-end tests that run the batch in-process through MainTest.run against a SiloServer on a
 * free local port. Afterwards they check the report XML in the output folder and which packets
 * landed in the output and error folders. setUp fills the input folder with a valid zip, a zip
 * holding an empty entry, a .zip that is not a zip and a .txt file. Each test writes
 * cfg/cfg.properties in the working directory through startSilo or writeCfg before running, and
 * tearDown stops any server that was started.
 */
package fr.branovel.console;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.branovel.console.utils.BatchUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import silo.SiloServer;

public class BatchProcessTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private SiloServer silo;
    private File input;
    private File output;
    private File error;
    private File passwordFile;

    @Before
    public void setUp() throws Exception {
        input = temp.newFolder("input");
        output = temp.newFolder("output");
        error = temp.newFolder("error");
        passwordFile = temp.newFile("password");
        // The password file holds the SHA-256 hex of the password, not the password itself.
        Files.writeString(passwordFile.toPath(), BatchUtils.hashPassword("secret"));
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(input, "p1.zip")))) {
            zip.putNextEntry(new ZipEntry("doc.xml"));
            zip.write("<doc>ok</doc>".getBytes());
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(input, "p2.zip")))) {
            zip.putNextEntry(new ZipEntry("empty.txt"));
        }
        Files.writeString(new File(input, "p3.zip").toPath(), "not a zip");
        // The report is expected to count only 3 files, so this non-zip name must be left out of
        // the batch.
        Files.writeString(new File(input, "notes.txt").toPath(), "not a packet");
    }

    @After
    public void tearDown() {
        if (silo != null) {
            silo.stop();
        }
    }

    /**
     * The server is started before the configuration is written. The keystore password passed here
     * must match the -storepass used when the keystore was made.
     */
    private void startSilo(String protocol, File keystore, String... cfgLines) throws Exception {
        File accounts = temp.newFile("accounts.properties");
        // Registers the depositor under a fixed hex digest. wrongPasswordFailsEachPacket rewrites
        // the password file afterwards so its hash no longer matches this entry.
        Files.writeString(accounts.toPath(),
                "depositor@example.com=2bb80d537b1da3e38bd30361aa855686bde0eacd7162fef6a25fe97bf527a25b\n");
        int port = freePort();
        silo = new SiloServer(port, accounts, temp.newFolder("storage"), keystore, "changeit");
        silo.start();
        writeCfg("packetServiceUrl=" + protocol + "://localhost:" + port + "/silo/packet", cfgLines);
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system pick a port. The socket closes before the server binds, so the
        // port is only likely to be free by then.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void writeCfg(String url, String... lines) throws IOException {
        Files.createDirectories(Paths.get("cfg"));
        // Overwrites the file on each call, with the URL line first. For https this gives the URL,
        // then keystore.file=..., then keystore.password=changeit.
        Files.writeString(Paths.get("cfg/cfg.properties"), url + "\n" + String.join("\n", lines) + "\n");
    }

    private String[] args() {
        return new String[] {"-inputFolder", input.getPath(), "-email", "depositor@example.com", "-outputFolder", output.getPath(),
            "-errorFolder", error.getPath(), "-passwordFile", passwordFile.getPath(), "-facileValidation"};
    }

    /** Evaluates an XPath expression on the one report of the output folder. */
    private String report(String xpath) throws Exception {
        // Exactly one report_*.xml file must exist, so every call also checks that the run wrote
        // one report.
        File[] reports = output.listFiles((dir, name) -> name.startsWith("report_") && name.endsWith(".xml"));
        assertEquals(1, reports.length);
        // Evaluated as a string, so concat lets one assertion check several fields at once.
        return XPathFactory.newInstance().newXPath().evaluate(xpath,
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(reports[0]));
    }

    private static String[] sorted(File folder) {
        // File.list gives no fixed order, so names are sorted before they are compared.
        String[] names = folder.list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void batchSendsValidPacketsAndReportsTheOthers() throws Exception {
        startSilo("http", null);
        MainTest.run(args());

        // Expected trace: 3 zips, of which p1 is sent and accepted while p2 and p3 fail. The batch
        // still ends DONE.
        assertEquals("depositor@example.com 3 1 2 DONE", report("concat(//creator_email, ' ', //nb_files_total, ' ',"
                + " //nb_files_valid, ' ', //nb_files_invalid, ' ', //batch_status)"));
        // p2 is a readable zip, but with facileValidation on the service rejects its empty entry.
        // p3 is expected to fail with "invalid zip archive".
        assertEquals("p1 DONE, p2 FAILED, p3 FAILED invalid zip archive", report("concat(//file[1]/file_name, ' ', //file[1]/file_status,"
                + " ', ', //file[2]/file_name, ' ', //file[2]/file_status, ', ', //file[3]/file_name, ' ', //file[3]/file_status, ' ',"
                + " //file[3]/file_status_desc)"));
        assertTrue(report("//file[2]/file_status_desc").contains("empty.txt"));
        // The output folder also holds the report, and sorting puts "p1.xml" and "p1.zip" ahead of
        // "report_...", so only those first two names are compared.
        assertArrayEquals(new String[] {"p1.xml", "p1.zip"}, Arrays.copyOf(sorted(output), 2));
        assertTrue(Files.readString(new File(output, "p1.xml").toPath()).contains("doc.xml"));
        assertArrayEquals(new String[] {"p2.zip", "p3.zip"}, sorted(error));
    }

    @Test
    public void wrongPasswordFailsEachPacket() throws Exception {
        startSilo("http", null);
        // Written after startSilo, so the service keeps its account while every send authenticates
        // with the wrong hash.
        Files.writeString(passwordFile.toPath(), BatchUtils.hashPassword("wrong"));
        MainTest.run(args());

        assertEquals("0 3", report("concat(//nb_files_valid, ' ', //nb_files_invalid)"));
        assertTrue(report("//file[1]/file_status_desc").contains("authentication failed"));
        // p3 fails as before, and p1 and p2 now fail authentication, so all three zips move to the
        // error folder.
        assertArrayEquals(new String[] {"p1.zip", "p2.zip", "p3.zip"}, sorted(error));
    }

    @Test
    public void httpsServiceIsTrustedThroughTheKeystore() throws Exception {
        File keystore = new File(temp.getRoot(), "silo.p12");
        // keytool makes an RSA key pair whose certificate names localhost in its SAN, so hostname
        // checks pass. The same file serves as the server's key store and, through keystore.file,
        // as the client's trust store.
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "silo", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-keystore", keystore.getPath(), "-storepass", "changeit").start();
        assertEquals(0, keytool.waitFor());
        startSilo("https", keystore, "keystore.file=" + keystore.getPath(), "keystore.password=changeit");
        MainTest.run(args());

        assertEquals("p1 DONE", report("concat(//file[1]/file_name, ' ', //file[1]/file_status)"));
    }

    @Test
    public void unreachableServiceStopsTheBatchWithAFailedReport() throws Exception {
        // A port just released by freePort has no listener, so the send fails with a refused
        // connection.
        writeCfg("packetServiceUrl=http://localhost:" + freePort() + "/silo/packet");
        // the FAILED report is written by the shutdown hook, so the program runs in a JVM of its own
        ProcessBuilder program = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Main.class.getName());
        program.command().addAll(Arrays.asList(args()));
        Process process = program.redirectErrorStream(true).start();
        // All output is read before waitFor, so a full pipe cannot block the child process.
        String printed = new String(process.getInputStream().readAllBytes());
        // The process is expected to exit with 0 even though the batch stopped.
        assertEquals(0, process.waitFor());

        assertTrue(printed, printed.contains("Connection refused"));
        assertEquals("FAILED Batch process has been stopped.", report("concat(//batch_status, ' ', //batch_status_desc)"));
    }
}
