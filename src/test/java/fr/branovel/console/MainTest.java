/*
 * Tests the argument and configuration checks by calling Main.main in the same JVM, with stdout
 * and stderr captured into one string. run is shared with BatchProcessTest. setUp gives an input
 * folder holding one file and a password file that exists but is empty, which is enough to get
 * past the existence checks.
 */
package fr.branovel.console;

import static org.junit.Assert.assertTrue;

import fr.branovel.console.config.Arguments;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File input;
    private File passwordFile;

    @Before
    public void setUp() throws IOException {
        input = temp.newFolder("input");
        // The content is not a zip. It is only there so that the input folder is not empty.
        Files.writeString(new File(input, "p1.zip").toPath(), "packet");
        passwordFile = temp.newFile("password");
    }

    /** Runs the program as its start does, and gives what it printed on stdout and stderr. */
    static String run(String... args) {
        // Arguments.INSTANCE is a singleton that keeps its fields between calls in the same JVM.
        // Resetting these flags stops an earlier -h or -facileValidation from carrying over into
        // this run.
        Arguments.INSTANCE.usage = false;
        Arguments.INSTANCE.facileValidation = false;
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Both streams go into one autoflushing buffer, so messages on either stream show up in
        // the returned text.
        System.setOut(new PrintStream(printed, true));
        System.setErr(new PrintStream(printed, true));
        try {
            Main.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return printed.toString();
    }

    private String runWith(String inputFolder, String outputFolder, String passwordFile) throws IOException {
        // Each call gets a new empty error folder, so only the other three paths vary between
        // cases.
        return run("-inputFolder", inputFolder, "-email", "depositor@example.com", "-outputFolder", outputFolder,
                "-errorFolder", temp.newFolder().getPath(), "-passwordFile", passwordFile);
    }

    @Test
    public void helpListsTheOptions() {
        String printed = run("-h");
        for (String option : new String[] {"-inputFolder", "-email", "-outputFolder", "-errorFolder", "-passwordFile", "-facileValidation"}) {
            assertTrue(printed, printed.contains(option));
        }
    }

    @Test
    public void invalidArgumentsPrintTheirMessage() throws IOException {
        String output = temp.newFolder().getPath();
        // Each assertion breaks one check: missing required options, missing or empty input
        // folder, missing output folder and missing password file.
        assertTrue(run("-email", "depositor@example.com").contains(
                "Invalid argument(s) :: The following options are required: "));
        assertTrue(runWith(new File(temp.getRoot(), "none").getPath(), output, passwordFile.getPath()).contains(
                "Invalid argument(s) :: input folder does not exist"));
        assertTrue(runWith(temp.newFolder().getPath(), output, passwordFile.getPath()).contains(
                "Invalid argument(s) :: input folder is empty"));
        assertTrue(runWith(input.getPath(), new File(temp.getRoot(), "none").getPath(), passwordFile.getPath()).contains(
                "Invalid argument(s) :: output folder does not exist"));
        assertTrue(runWith(input.getPath(), output, new File(temp.getRoot(), "none").getPath()).contains(
                "Invalid argument(s) :: password file does not exists at location: ["));
    }

    @Test
    public void missingConfigurationIsReported() throws IOException {
        // Removes the file that BatchProcessTest writes into the working directory. Those tests
        // write it again before each run.
        Files.deleteIfExists(new File("cfg/cfg.properties").toPath());
        String printed = runWith(input.getPath(), temp.newFolder().getPath(), passwordFile.getPath());
        assertTrue(printed, printed.contains("Invalid configuration :: cfg.properties file not found :: cause="));
        assertTrue(printed, printed.contains("Please check your cfg.properties file"));
    }
}
