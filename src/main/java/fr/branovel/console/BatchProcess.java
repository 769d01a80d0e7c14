/*
 * Sends each .zip packet found in the input folder through the PacketSender in name order, copies
 * it to the output or error folder depending on the outcome, and records it in a ReportCreator.
 * Metadata returned with a successful send is saved in the output folder as an XML file, provided
 * its name resolves inside that folder. The report is shared with a shutdown hook: start ends by
 * flushing it as DONE, and if the JVM exits without a successful flush, for instance after a
 * BatchError stops the loop, the hook writes it as FAILED.
 */
package fr.branovel.console;

import fr.branovel.console.config.Arguments;
import fr.branovel.console.domain.silo.PacketResponse;
import fr.branovel.console.exceptions.BatchError;
import fr.branovel.console.utils.BatchUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.comparator.NameFileComparator;

public class BatchProcess {

    private ReportCreator report = new ReportCreator();
    private PacketSender packetSender;

    /**
     * isFlushed turns true only when a flush succeeds, so after a normal run the hook does
     * nothing, while a failed marshal is retried at exit under FAILED.
     */
    public BatchProcess() {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                if (!report.isFlushed()) {
                    Printer.log("force stopping batch process");
                    report.setBatchStatus(ReportCreator.STATUS_FAILED);
                    report.setBatchStatusDesc("Batch process has been stopped.");
                    report.flush();
                }
            }
        });
    }

    public BatchProcess(PacketSender sender) {
        this();
        packetSender = sender;
    }

    public void start() {
        Printer.log("loading files to send");
        report.setUser(Arguments.INSTANCE.email);
        File[] files = loadZipFiles();
        // listFiles gives null when the input path is not a readable directory; then, as with no
        // zips, the total stays 0 and an empty DONE report is still written.
        if (files != null && files.length != 0) {
            report.setTotal(files.length);
            // Name order makes the processing order and the report's entry order repeatable, e.g.
            // a.zip before b.zip.
            Arrays.sort(files, NameFileComparator.NAME_COMPARATOR);
            for (File zipFile : files) {
                // Taken before validation, so a packet's recorded time covers the zip check too.
                Date started = new Date();
                if (BatchUtils.isValidZipFile(zipFile)) {
                    PacketResponse packetResponse = packetSender.sendPacket(zipFile);
                    if (packetResponse.getStatus()) {
                        packetSent(zipFile, started, new Date());
                        String metaData = packetResponse.getMetaData();
                        // The packet is already counted as sent, so a metadata write error is only
                        // printed.
                        if (metaData != null && !metaData.isEmpty()) {
                            try {
                                File metaDataXmlFile = new File(Arguments.INSTANCE.outputFolder,
                                        packetResponse.getFileName() + ".xml");
                                if (!isInsideFolder(new File(Arguments.INSTANCE.outputFolder), metaDataXmlFile)) {
                                    throw new IOException("invalid metadata file name: " + packetResponse.getFileName());
                                }
                                FileUtils.writeStringToFile(metaDataXmlFile, metaData);
                            } catch (IOException e) {
                                Printer.error(e.getMessage());
                            }
                        }
                    } else {
                        packetProcessingFailed(zipFile, packetResponse.getMessage(), started, new Date());
                    }
                } else {
                    packetProcessingFailed(zipFile, "invalid zip archive", started, new Date());
                }

            }
        }
        Printer.log("stopping batch process");
        report.setBatchStatus(ReportCreator.STATUS_DONE);
        report.flush();
    }

    /**
     * Canonical paths resolve ".." and links first, and the appended separator matters: base
     * "/out" gives prefix "/out/", so "/out/a.xml" passes while "/outside/a.xml" and
     * "/out/../a.xml" fail.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }

    /**
     * The copy comes before the report entry, so a BatchError from copying leaves this packet out
     * of the report and ends start.
     */
    private void packetProcessingFailed(File zipFile, String reason, Date start, Date end) {
        String packetName = BatchUtils.getNameWithoutExtension(zipFile);
        Printer.error("packet [" + packetName + "] processing failed, reason: " + reason);
        copyToErrorFolder(zipFile);
        report.packetProcessingFailed(packetName, reason, start, end);
    }

    private void packetSent(File zipFile, Date start, Date end) {
        String packetName = BatchUtils.getNameWithoutExtension(zipFile);
        Printer.log("packet created: " + packetName);
        copyToOutputFolder(zipFile);
        report.packetSent(packetName, start, end);
    }

    private File[] loadZipFiles() {
        File inputFolder = new File(Arguments.INSTANCE.inputFolder);
        return inputFolder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".zip");
            }
        });
    }

    /**
     * copyFile overwrites a file with the same name, and an IOException becomes a BatchError that
     * ends the loop and reaches Main.
     */
    private void copyToOutputFolder(File zipFile) {
        File output = new File(Arguments.INSTANCE.outputFolder + File.separator + zipFile.getName());
        try {
            FileUtils.copyFile(zipFile, output);
        } catch (IOException e) {
            throw new BatchError(e.getMessage());
        }
    }

    private void copyToErrorFolder(File zipFile) {
        File output = new File(Arguments.INSTANCE.errorFolder + File.separator + zipFile.getName());
        try {
            FileUtils.copyFile(zipFile, output);
        } catch (IOException e) {
            throw new BatchError(e.getMessage());
        }
    }

}
