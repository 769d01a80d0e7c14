/*
 * Stand-in for the Silo packet service, which can't be had here. JDK only.
 * It takes the multipart POST that PacketSender makes, checks the depositor against an accounts
 * file (email=SHA-256 hex of the password), checks the packet (a readable zip; with FACILE
 * validation, no empty file and well-formed .xml files), stores it and answers a packet_response.
 *
 * java stubs/silo/SiloServer.java <port> <accounts file> <storage folder> [<keystore file> <keystore password>]
 */
package silo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.time.OffsetDateTime;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SiloServer {

    private final Properties accounts = new Properties();
    private final Path storage;
    private final HttpServer server;

    public SiloServer(int port, File accountsFile, File storageFolder, File keystoreFile, String keystorePassword)
            throws Exception {
        try (InputStream in = new FileInputStream(accountsFile)) {
            accounts.load(in);
        }
        storage = Files.createDirectories(storageFolder.toPath());
        if (keystoreFile == null) {
            server = HttpServer.create(new InetSocketAddress(port), 0);
        } else {
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(KeyStore.getInstance(keystoreFile, keystorePassword.toCharArray()), keystorePassword.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keyManagers.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(port), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = https;
        }
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws Exception {
        SiloServer silo = new SiloServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]),
                args.length > 4 ? new File(args[3]) : null, args.length > 4 ? args[4] : null);
        silo.start();
        System.out.println("Silo stand-in listening on port " + args[0] + (args.length > 4 ? " (https)" : " (http)"));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] answer = receivePacket(parseMultipart(exchange));
            exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    private byte[] receivePacket(Map<String, Part> parts) throws Exception {
        String email = parts.get("depositorEmail").text();
        String password = parts.get("password").text();
        boolean facile = Boolean.parseBoolean(parts.get("enableFacileValidation").text());
        Part packet = parts.get("packetZipFile");
        String fileName = Paths.get(packet.fileName).getFileName().toString();
        String packetName = fileName.toLowerCase().endsWith(".zip") ? fileName.substring(0, fileName.length() - 4) : fileName;

        if (!password.equals(accounts.getProperty(email))) {
            return answer(false, packetName, "authentication failed for depositor " + email, null);
        }
        Path upload = Files.createTempFile(storage, "upload", ".zip");
        try {
            Files.write(upload, packet.content);
            Document metaData = newDocument();
            Element root = (Element) metaData.appendChild(metaData.createElement("packet"));
            root.setAttribute("name", packetName);
            appendText(root, "depositor", email);
            appendText(root, "date_received", OffsetDateTime.now().toString());
            appendText(root, "facile_validation", String.valueOf(facile));
            Element files = (Element) root.appendChild(metaData.createElement("files"));
            try (ZipFile zip = new ZipFile(upload.toFile())) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    if (entry.isDirectory()) {
                        continue;
                    }
                    byte[] content = zip.getInputStream(entry).readAllBytes();
                    String failure = facile ? facileFailure(entry.getName(), content) : null;
                    if (failure != null) {
                        return answer(false, packetName, "FACILE validation failed: " + failure, null);
                    }
                    Element file = appendText(files, "file", null);
                    file.setAttribute("name", entry.getName());
                    file.setAttribute("size", String.valueOf(content.length));
                }
            } catch (IOException e) {
                return answer(false, packetName, "not a readable zip archive: " + e.getMessage(), null);
            }
            Files.move(upload, storage.resolve(packetName + ".zip"), StandardCopyOption.REPLACE_EXISTING);
            return answer(true, packetName, "packet " + packetName + " stored", toXml(metaData));
        } finally {
            Files.deleteIfExists(upload);
        }
    }

    private static String facileFailure(String name, byte[] content) {
        if (content.length == 0) {
            return name + " is empty";
        }
        if (name.toLowerCase().endsWith(".xml")) {
            try {
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(content));
            } catch (Exception e) {
                return name + " is not well-formed XML: " + e.getMessage();
            }
        }
        return null;
    }

    private static byte[] answer(boolean status, String fileName, String message, String metaData) throws Exception {
        Document doc = newDocument();
        Element root = (Element) doc.appendChild(doc.createElement("packet_response"));
        appendText(root, "status", String.valueOf(status));
        appendText(root, "file_name", fileName);
        appendText(root, "message", message);
        if (metaData != null) {
            appendText(root, "meta_data", metaData);
        }
        return toXml(doc).getBytes(StandardCharsets.UTF_8);
    }

    private static Document newDocument() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    private static Element appendText(Element parent, String name, String text) {
        Element element = (Element) parent.appendChild(parent.getOwnerDocument().createElement(name));
        if (text != null) {
            element.setTextContent(text);
        }
        return element;
    }

    private static String toXml(Document doc) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        StringWriter out = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(out));
        return out.toString();
    }

    /** One part of a multipart/form-data body. */
    private static class Part {
        String fileName;
        byte[] content;

        String text() {
            return new String(content, StandardCharsets.UTF_8);
        }
    }

    private static Map<String, Part> parseMultipart(HttpExchange exchange) throws IOException {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (!boundary.find()) {
            throw new IOException("not a multipart/form-data request");
        }
        // ISO-8859-1 maps each byte to one char, so the body can be searched as text and cut back to bytes
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary.group(1);
        Map<String, Part> parts = new HashMap<>();
        int start = body.indexOf(delimiter);
        while (start >= 0 && !body.startsWith("--", start + delimiter.length())) {
            int headersEnd = body.indexOf("\r\n\r\n", start);
            int end = body.indexOf("\r\n" + delimiter, headersEnd);
            String headers = body.substring(start + delimiter.length(), headersEnd);
            Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(headers);
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            Part part = new Part();
            part.fileName = fileName.find() ? fileName.group(1) : null;
            part.content = body.substring(headersEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1);
            if (name.find()) {
                parts.put(name.group(1), part);
            }
            start = end + 2;
        }
        return parts;
    }
}
