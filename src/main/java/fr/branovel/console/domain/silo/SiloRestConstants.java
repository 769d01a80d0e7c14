/*
 * Holds the parameter names for a zipped packet, a depositor's email and password, and a flag
 * enabling facile validation.
 */
package fr.branovel.console.domain.silo;

public class SiloRestConstants {

	public static final String SILO_PACKET_PARAMETER_NAME = "packetZipFile";
    public static final String SILO_DEPOSITOR_EMAIL = "depositorEmail";
    public static final String SILO_FACILE_VALIDATION_ENABLED = "enableFacileValidation";
    public static final String SILO_DEPOSITOR_PASSWORD = "password";


}
