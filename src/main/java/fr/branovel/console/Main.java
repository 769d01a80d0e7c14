/*
 * Entry point that parses and checks the command line into Arguments.INSTANCE, then either prints
 * usage or obtains the password, loads cfg.properties into Configuration and runs a BatchProcess
 * with a PacketSender built from the configured URL. Each step stores static state that the next
 * step reads, so this order is required. Argument, configuration and BatchError failures are
 * printed rather than rethrown.
 */
package fr.branovel.console;

import com.beust.jcommander.JCommander;

import fr.branovel.console.config.Arguments;
import fr.branovel.console.config.Configuration;
import fr.branovel.console.exceptions.ArgumentException;
import fr.branovel.console.exceptions.BatchError;
import fr.branovel.console.exceptions.ConfigurationException;
import fr.branovel.console.utils.BatchUtils;

import java.io.Console;
import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class Main {

    public static void main(String[] args) {
        try {
            JCommander jCommander = parseArguments(args);
            if (Arguments.INSTANCE.usage) {
                jCommander.usage();
            } else {
                readPasswordOrExit();
                Configuration.readConfiguration();
                PacketSender sender = new PacketSender(Configuration.packetServiceUrl);
                new BatchProcess(sender).start();
            }
        } catch (ArgumentException e) {
            Printer.error("Invalid argument(s) :: " + e.getMessage());
            Printer.error("For a list of avaliable options start application with -h switch");
        } catch (BatchError e) {
            Printer.error(e.getMessage());
        } catch (ConfigurationException e) {
            Printer.error("Invalid configuration :: " + e.getLocalizedMessage() + " :: cause=" + e.getCause().getMessage());
            Printer.error("Please check your cfg.properties file");
        }
    }

    /**
     * Without -passwordFile the password is read from the console and passed through
     * BatchUtils.hashPassword; with it, the file's text is stored unchanged. With no console
     * attached the process exits with status 0 before any BatchProcess or report exists.
     */
    private static void readPasswordOrExit() throws ArgumentException {
        if (Arguments.INSTANCE.passwordFile == null) {
            Console console = System.console();
            if (console != null) {
                console.printf("Enter your password: ");
                Configuration.userPassword = BatchUtils.hashPassword(new String(console.readPassword()));
            } else {
                System.err.println("could not get console instance");
                System.exit(0);
            }
        } else {
            try {
                Configuration.userPassword = FileUtils.readFileToString(new File(Arguments.INSTANCE.passwordFile));
            } catch (IOException e) {
                throw new ArgumentException("password file does not exists at location: [" + Arguments.INSTANCE.passwordFile + "]");
            }
        }
    }

    /**
     * Any exception inside lands in the catch and is rethrown wrapped in an ArgumentException.
     * That includes JCommander rejecting missing required options and the folder checks' own
     * ArgumentExceptions.
     */
    private static JCommander parseArguments(String[] args) throws ArgumentException {
        try {
            JCommander jCommander = new JCommander(Arguments.INSTANCE, args);
            File inputFolder = new File(Arguments.INSTANCE.inputFolder);
            if (!inputFolder.exists()) {
                throw new ArgumentException("input folder does not exist");
            } else if (inputFolder.listFiles().length == 0) {
                throw new ArgumentException("input folder is empty");
            }
            File outputFolder = new File(Arguments.INSTANCE.outputFolder);
            if (!outputFolder.exists()) {
                // Only the default names "output" and "error" are created on demand, and mkdir
                // makes a single level; any other path must already exist.
                if (Arguments.INSTANCE.outputFolder.equals("output")) {
                    outputFolder.mkdir();
                } else {
                    throw new ArgumentException("output folder does not exist");
                }
            }
            File errorFolder = new File(Arguments.INSTANCE.errorFolder);
            if (!errorFolder.exists()) {
                if (Arguments.INSTANCE.errorFolder.equals("error")) {
                    errorFolder.mkdir();
                } else {
                    throw new ArgumentException("error folder does not exist");
                }
            }
            return jCommander;
        } catch (Exception e) {
            // When -h was recorded before the failure, usage is still printed from a bare
            // JCommander over the same instance instead of reporting the error.
            if (Arguments.INSTANCE.usage) {
                return new JCommander(Arguments.INSTANCE);
            } else {
                throw new ArgumentException(e);
            }
        }
    }
}
