/*
 * Maps the packet_response XML answer of the packet service for JAXB, through the annotated
 * getters paired with their setters. Element names are snake_case, for example file_name to
 * fileName.
 */
package fr.branovel.console.domain.silo;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "packet_response")
@XmlType(propOrder = {"status", "fileName", "message", "metaData"})
public class PacketResponse {

    // A missing status element leaves this false, which the caller reads as a failed packet.
    private boolean status;
    private String fileName;
    private String message;
    // Holds the meta_data element's text as one string, or null when the answer has no such
    // element.
    private String metaData;

    @XmlElement(name = "status")
    public boolean getStatus() {
        return status;
    }

    @XmlElement(name = "file_name")
    public String getFileName() {
        return fileName;
    }

    @XmlElement(name = "message")
    public String getMessage() {
        return message;
    }

    @XmlElement(name = "meta_data")
    public String getMetaData() {
        return metaData;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }
}
