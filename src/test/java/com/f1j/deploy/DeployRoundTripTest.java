package com.f1j.deploy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.f1j.swing.ui.ss.report.DeployReportTool;
import com.obvivio.server.idapi.IdapiException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;

import standin.reportserver.ReportServer;

/**
 * Deploys a file to the report server stand-in through the tool's server (AcServerSessionImpl over
 * AcServerImpl), renames its folder and gets it back; once the stand-in is stopped, the client
 * says in words that it can't connect.
 */
public class DeployRoundTripTest
{
    @Test
    public void uploadListRenameAndDownload() throws Exception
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
            server.moveFileOrFolder("/Reports", "/Archive");
            assertEquals("[Archive]", server.getSubFolderList("/").toString());
            assertTrue(server.fileExists("/Archive/book.xls"));
            InputStream in = server.downloadFile("/Archive/book.xls");
            ByteArrayOutputStream back = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0;)
                back.write(b);
            assertArrayEquals(content, back.toByteArray());

            DeployReportTool.releaseSession();
            reportServer.stop();
            try
            {
                DeployReportTool.getServer().test();
                fail("connected to a stopped server");
            }
            catch (IdapiException e)
            {
                assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to connect to the report server localhost:" + port));
            }
        }
        finally
        {
            DeployReportTool.releaseSession();
            reportServer.stop();
            new File(volume, "Archive/book.xls").delete();
            new File(volume, "Archive").delete();
            volume.delete();
        }
    }
}
