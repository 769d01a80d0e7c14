/*
 * Loads cfg/cfg.properties, resolved against the working directory, into static fields that Main
 * reads afterwards. userPassword is not read from the file but set by Main.
 */
package fr.branovel.console.config;

import fr.branovel.console.exceptions.ConfigurationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class Configuration {

    public static String packetServiceUrl;
    public static String userPassword;
    public static String keystorePassword;
    public static String keystoreFile;

    public static void readConfiguration() throws ConfigurationException {
        File propertiesFile = new File("cfg/cfg.properties");
        if (!propertiesFile.exists()) {
            throw new ConfigurationException("cfg.properties file not found", new FileNotFoundException(propertiesFile.getAbsolutePath()));
        } else {
            try {
                Properties prop = new Properties();
                prop.load(new FileInputStream(propertiesFile));

                // getProperty returns null for a missing key, so an absent entry leaves its field
                // null instead of failing here.
                packetServiceUrl = prop.getProperty("packetServiceUrl");
                keystorePassword = prop.getProperty("keystore.password");
                keystoreFile = prop.getProperty("keystore.file");

            } catch (IOException ex) {
                throw new ConfigurationException(ex.getMessage(), ex);
            }
        }
    }
}
