/*
 * Root of the XML report, marshalled by ReportCreator.flush as report_data: a batch summary
 * followed by a wrapped list of per-packet entries. propOrder fixes the element order
 * independently of the getter order below, and JAXB writes the Date fields as dateTime values.
 */
package fr.branovel.console.domain;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "report_data")
@XmlType(propOrder = {"creatorEmail", "dateStarted", "dateEnded", "nbFilesTotal", "nbFilesValid", "nbFilesInvalid", "batchStatus", "batchStatusDesc", "filesTreated"})
public class Report {

    private String creatorEmail;
    private Date dateStarted;
    private Date dateEnded;
    // Plain ints default to 0, so a count that is never set, such as the total when no zip is
    // found, appears as 0.
    private int nbFilesTotal;
    private int nbFilesValid;
    private int nbFilesInvalid;
    private String batchStatus;
    private String batchStatusDesc;
    // Grows only through addFileTreated and has no setter. The constructor keeps it non-null, so
    // an empty batch marshals as an empty files_treated wrapper.
    private List<File> filesTreated;

    public Report() {
        filesTreated = new ArrayList<>();
    }

    @XmlElement(name = "batch_status")
    public String getBatchStatus() {
        return batchStatus;
    }

    @XmlElement(name = "batch_status_desc")
    public String getBatchStatusDesc() {
        return batchStatusDesc;
    }

    @XmlElement(name = "creator_email")
    public String getCreatorEmail() {
        return creatorEmail;
    }

    @XmlElement(name = "date_ended")
    public Date getDateEnded() {
        return dateEnded;
    }

    @XmlElement(name = "date_started")
    public Date getDateStarted() {
        return dateStarted;
    }

    // The wrapper produces files_treated, and @XmlElementRef names each child after File's own
    // root element, giving file entries.
    @XmlElementWrapper(name = "files_treated")
    @XmlElementRef
    public List<File> getFilesTreated() {
        return filesTreated;
    }

    @XmlElement(name = "nb_files_invalid")
    public int getNbFilesInvalid() {
        return nbFilesInvalid;
    }

    @XmlElement(name = "nb_files_total")
    public int getNbFilesTotal() {
        return nbFilesTotal;
    }

    @XmlElement(name = "nb_files_valid")
    public int getNbFilesValid() {
        return nbFilesValid;
    }

    public void setBatchStatus(String batchStatus) {
        this.batchStatus = batchStatus;
    }

    public void setBatchStatusDesc(String batchStatusDesc) {
        this.batchStatusDesc = batchStatusDesc;
    }

    public void setCreatorEmail(String creatorEmail) {
        this.creatorEmail = creatorEmail;
    }

    public void setDateEnded(Date dateEnded) {
        this.dateEnded = dateEnded;
    }

    public void setDateStarted(Date dateStarted) {
        this.dateStarted = dateStarted;
    }

    public void addFileTreated(File fileTreated) {
        this.filesTreated.add(fileTreated);
    }

    public void setNbFilesInvalid(int nbFilesInvalid) {
        this.nbFilesInvalid = nbFilesInvalid;
    }

    public void setNbFilesTotal(int nbFilesTotal) {
        this.nbFilesTotal = nbFilesTotal;
    }

    public void setNbFilesValid(int nbFilesValid) {
        this.nbFilesValid = nbFilesValid;
    }

}
