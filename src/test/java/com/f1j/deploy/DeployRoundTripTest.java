package com.f1j.deploy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.f1j.swing.ui.ss.report.DeployReportTool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;

import standin.reportserver.ReportServer;

/**
 * Deploys a file to the report server stand-in through the tool's server (AcServerSessionImpl over
 * AcServerImpl) and gets it back.
 */
public class DeployRoundTripTest
{
    @Test
    public void uploadListAndDownload() throws Exception
    {
        File volume = Files.createTempDirectory("volume").toFile();
        ReportServer reportServer = new ReportServer(volume);
        int port = reportServer.start(0);
        try
        {
            AcServer server = DeployReportTool.getServer();
            server.setConnectInfo("localhost", port, "vol", "admin", "");
            server.test();
            server.createFolder("/Reports");
            byte[] content = "deployed bytes \u0000\u00ff".getBytes("ISO-8859-1");
            server.uploadFile("/Reports/book.xls", content, true, false);
            assertTrue(server.getSubFolderList("/").contains("Reports"));
            assertTrue(server.fileExists("/Reports/book.xls"));
            InputStream in = server.downloadFile("/Reports/book.xls");
            ByteArrayOutputStream back = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0;)
                back.write(b);
            assertArrayEquals(content, back.toByteArray());
        }
        finally
        {
            DeployReportTool.releaseSession();
            reportServer.stop();
            new File(volume, "Reports/book.xls").delete();
            new File(volume, "Reports").delete();
            volume.delete();
        }
    }
}
