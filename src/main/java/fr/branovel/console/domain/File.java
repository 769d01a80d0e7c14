/*
 * Describes one processed packet as a JAXB file element inside the report. ReportCreator fills it
 * through the setters, and JAXB reads it through the annotated getters, emitting elements in
 * propOrder rather than declaration order.
 */
package fr.branovel.console.domain;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The name matches java.io.File, which is why ReportCreator spells out java.io.File for the
 * filesystem type.
 */
@XmlRootElement(name = "file")
@XmlType(propOrder = {"fileName", "fileStatus", "dateStarted", "dateEnded", "fileStatusDesc"})
public class File {

    private String fileName;
    private String fileStatus;
    private Date dateStarted;
    private Date dateEnded;
    private String fileStatusDesc;

    // The getters are package-private; their @XmlElement annotations make JAXB pick them up under
    // snake_case names.
    @XmlElement(name = "date_ended")
    Date getDateEnded() {
        return dateEnded;
    }

    @XmlElement(name = "date_started")
    Date getDateStarted() {
        return dateStarted;
    }

    @XmlElement(name = "file_name")
    String getFileName() {
        return fileName;
    }

    @XmlElement(name = "file_status")
    String getFileStatus() {
        return fileStatus;
    }

    @XmlElement(name = "file_status_desc")
    String getFileStatusDesc() {
        return fileStatusDesc;
    }

    public void setDateEnded(Date dateEnded) {
        this.dateEnded = dateEnded;
    }

    public void setDateStarted(Date dateStarted) {
        this.dateStarted = dateStarted;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileStatus(String fileStatus) {
        this.fileStatus = fileStatus;
    }

    public void setFileStatusDesc(String fileStatusDesc) {
        this.fileStatusDesc = fileStatusDesc;
    }
}
