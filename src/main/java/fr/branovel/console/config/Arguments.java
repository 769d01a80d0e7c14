/*
 * Holds the command-line options in one shared instance that JCommander fills by reflection from
 * the @Parameter annotations; other classes read its public fields directly. The four options
 * marked required make parsing fail when any is absent.
 */
package fr.branovel.console.config;

import com.beust.jcommander.Parameter;

public class Arguments {

    public static Arguments INSTANCE = new Arguments();

    @Parameter(required = true, names = "-inputFolder", description = "Folder with packets to create")
    public String inputFolder;

    @Parameter(required = true, names = "-email", description = "Account email address")
    public String email;

    @Parameter(required = true, names = "-outputFolder", description = "Folder in which to copy created packages")
    public String outputFolder;

    @Parameter(required = true, names = "-errorFolder", description = "Folder in which to copy invalid packages")
    public String errorFolder;

    @Parameter(names = "-facileValidation", description = "Include FACILE validation of all files on server")
    public boolean facileValidation;

    @Parameter(names = "-passwordFile", description = "Password file location")
    public String passwordFile;

    @Parameter(names = {"-h", "-help"}, description = "List available options")
    public boolean usage;

    /**
     * Private, so INSTANCE is the only object JCommander fills.
     */
    private Arguments() {
    }
}
