/*
 * Checks that the driver runs the design-time executable named in a driver folder's odaconfig.xml
 * and reads back the response that the executable writes. The test builds that folder in a
 * temporary directory. It holds a config naming builder.sh and a shell script that writes a
 * DesignSessionResponse with state Ok. It then asks the driver to invoke the data source builder
 * and expects a non-null response in the OK state.
 */
package com.obvivio.data.design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OdaDriverTest {

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @Test
    public void builderResponseIsReadForRequestWithoutDataStreamDefinition() throws Exception {
        File dir = m_folder.newFolder("drv");
        Files.write(new File(dir, "odaconfig.xml").toPath(), ("<OdaDriver><DriverName>drv</DriverName>"
            + "<DesignTimeInterface><Executable>builder.sh</Executable></DesignTimeInterface>"
            + "<Connection><Name>c</Name></Connection></OdaDriver>").getBytes(StandardCharsets.UTF_8));
        // The builder writes an OK response to the file named by its second argument.
        File builder = new File(dir, "builder.sh");
        Files.write(builder.toPath(), ("#!/bin/sh\necho '<DesignSessionResponse>"
            + "<ResponseState>Ok</ResponseState></DesignSessionResponse>' > \"$2\"\n")
            .getBytes(StandardCharsets.UTF_8));
        // The driver must be able to run the script, and the script needs /bin/sh on the machine
        // running the test.
        builder.setExecutable(true);

        OdaDesignSessionResponse response = new OdaDriver(dir.getPath()).invokeDataSourceBuilder(
            new OdaDesignSessionRequest("en_US", new Properties(), new Properties(), null, null));

        assertNotNull(response);
        assertEquals(OdaDesignSessionResponse.State.OK, response.getResponseState());
    }
}
