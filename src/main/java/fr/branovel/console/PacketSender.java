/*
 * Sends one packet zip to the packet service as a multipart POST and turns the XML answer into a
 * PacketResponse. The constructor builds one JAXBContext that every later send reuses, while each
 * sendPacket call builds its own HTTP client through createClient and closes it together with the
 * response. The form fields are read from the shared Arguments.INSTANCE and Configuration, so both
 * must be filled before the first send. Checked failures from JAXB setup, I/O and TLS setup, and
 * unreadable answers, all come out as BatchError.
 */
package fr.branovel.console;

import fr.branovel.console.config.Arguments;
import fr.branovel.console.config.Configuration;
import fr.branovel.console.domain.silo.PacketResponse;
import fr.branovel.console.domain.silo.SiloRestConstants;
import fr.branovel.console.exceptions.BatchError;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;

public class PacketSender {

    private String packetServiceUrl;
    private JAXBContext responseContext;

    public PacketSender(String packetServiceUrl) {
        this.packetServiceUrl = packetServiceUrl;
        try {
            // A JAXBContext is costly to build and can be shared, so it is made once here for all
            // sends.
            responseContext = JAXBContext.newInstance(PacketResponse.class);
        } catch (JAXBException e) {
            throw new BatchError(e);
        }
    }

    public PacketResponse sendPacket(File zipFile) {
        HttpPost post = new HttpPost(packetServiceUrl);
        post.setEntity(MultipartEntityBuilder.create()
                .addBinaryBody(SiloRestConstants.SILO_PACKET_PARAMETER_NAME, zipFile)
                .addTextBody(SiloRestConstants.SILO_DEPOSITOR_EMAIL, Arguments.INSTANCE.email)
                .addTextBody(SiloRestConstants.SILO_FACILE_VALIDATION_ENABLED, String.valueOf(Arguments.INSTANCE.facileValidation))
                .addTextBody(SiloRestConstants.SILO_DEPOSITOR_PASSWORD, Configuration.userPassword)
                .build());
        try (CloseableHttpClient client = createClient(); CloseableHttpResponse response = client.execute(post)) {
            try {
                // An Unmarshaller is not thread-safe, so a new one is made per call. The HTTP
                // status is never checked: any body that reads as a packet_response is returned,
                // and the caller judges success by getStatus().
                return (PacketResponse) responseContext.createUnmarshaller().unmarshal(response.getEntity().getContent());
            } catch (JAXBException e) {
                throw new BatchError("unreadable answer from packet service: " + response.getStatusLine());
            }
        } catch (IOException | GeneralSecurityException e) {
            // Only the message is kept, so a refused connection reaches the caller as its plain
            // message text.
            throw new BatchError(e.getMessage());
        }
    }

    private CloseableHttpClient createClient() throws IOException, GeneralSecurityException {
        HttpClientBuilder builder = HttpClients.custom();
        // Without a keystore the client uses the JVM's default trust. With one, the certificates
        // in that file are trusted for TLS, and keystorePassword must then be set as well.
        if (Configuration.keystoreFile != null) {
            builder.setSSLContext(SSLContexts.custom()
                    .loadTrustMaterial(new File(Configuration.keystoreFile), Configuration.keystorePassword.toCharArray())
                    .build());
        }
        return builder.build();
    }
}
