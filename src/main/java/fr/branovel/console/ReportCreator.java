/*
 * Builds the JAXB Report for one batch. Per-packet entries are appended as each packet finishes,
 * and counters for valid and invalid packets are kept aside. flush copies those counts in, stamps
 * the end date and marshals everything to a new XML file in the output folder.
 */
package fr.branovel.console;

import fr.branovel.console.config.Arguments;
import fr.branovel.console.domain.File;
import fr.branovel.console.domain.Report;

import java.util.Date;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

public class ReportCreator {

    public static final String STATUS_FAILED = "FAILED";
    public static final String STATUS_DONE = "DONE";

    private Report report;
    private boolean flushed = false;
    /**
     * Counted here and copied into the report only in flush, so the report's counts are stale
     * until then.
     */
    private int valid = 0;
    private int invalid = 0;

    public ReportCreator() {
        report = new Report();
        report.setDateStarted(new Date());
    }

    public void packetProcessingFailed(String packetName, String reason, Date start, Date end) {
        File file = new File();
        file.setFileName(packetName);
        file.setFileStatus(STATUS_FAILED);
        file.setDateStarted(start);
        file.setDateEnded(end);
        // Only failures get a description; on sent packets it stays null and JAXB leaves the
        // element out.
        file.setFileStatusDesc(reason);
        report.addFileTreated(file);
        invalid++;
    }

    public void packetSent(String packetName, Date start, Date end) {
        File file = new File();
        file.setFileName(packetName);
        file.setFileStatus(STATUS_DONE);
        file.setDateStarted(start);
        file.setDateEnded(end);
        report.addFileTreated(file);
        valid++;
    }

    public void setUser(String user) {
        report.setCreatorEmail(user);
    }

    public void setBatchStatus(String status) {
        report.setBatchStatus(status);
    }

    public void setBatchStatusDesc(String desc) {
        report.setBatchStatusDesc(desc);
    }

    public void setTotal(int total) {
        report.setNbFilesTotal(total);
    }

    /**
     * Each call writes a separate file named report_ followed by currentTimeMillis and .xml.
     * flushed turns true only after marshal succeeds.
     */
    public void flush() {
        report.setNbFilesValid(valid);
        report.setNbFilesInvalid(invalid);
        report.setDateEnded(new Date());
        try {
            JAXBContext context = JAXBContext.newInstance(Report.class);
            Marshaller m = context.createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            m.marshal(report, new java.io.File(Arguments.INSTANCE.outputFolder, "report_" + System.currentTimeMillis() + ".xml"));
            flushed = true;
        } catch (JAXBException e) {
            Printer.error(e.getMessage());
        }
    }

    public boolean isFlushed() {
        return flushed;
    }

}
