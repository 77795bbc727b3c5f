/*
 * Writes the unsigned licence to a temporary file. It then checks that LicenseReader rejects the
 * file with the LocalizedException message for an invalid signature.
 */
package com.obvivio.common.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.obvivio.common.localization.LocalizedException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class LicenseReaderTest {

    /** A well-formed licence whose signature was not made by the licence issuer. */
    private static final String UNSIGNED_LICENSE =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<eSpreadsheetEngineLicense xmlns=\"http://schemas.vendor.example/license/v8\">"
        + "<eSpreadsheetEngineLicenseInfo XMLID=\"1\">"
        + "<LicenseInfo LicenseType=\"CPUBased\" LicenseID=\"7\" CPULimit=\"4\" MajorRelease=\"11\""
        + " ServicePack=\"0\" IsOfficial=\"true\" IsDevelopment=\"false\"><LicensedOptions/></LicenseInfo>"
        + "</eSpreadsheetEngineLicenseInfo>"
        + "<dsig:Signature xmlns=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:dsig=\"http://www.w3.org/2000/09/xmldsig#\">"
        + "<SignedInfo><SignatureMethod Algorithm=\"x\"/><Reference URI=\"#1\"><DigestMethod Algorithm=\"y\"/>"
        + "<DigestValue>0</DigestValue></Reference></SignedInfo><SignatureValue>MA==</SignatureValue>"
        + "</dsig:Signature></eSpreadsheetEngineLicense>\n";

    @Test
    public void aLicenceWithoutTheIssuersSignatureIsRefused() throws Exception {
        File file = File.createTempFile("license", ".xml");
        try {
            // UTF-8 matches the encoding declared in the XML header.
            Files.write(file.toPath(), UNSIGNED_LICENSE.getBytes(StandardCharsets.UTF_8));
            LicenseReader.ReadLicense(LicenseFile.Type.ESS, file.getAbsolutePath());
            // Reached only if ReadLicense returns normally.
            fail("an unsigned licence was accepted");
        } catch (LocalizedException e) {
            // The exact message text is compared, so any change in its wording fails this test.
            assertEquals("Invalid license file signature.", e.getMessage());
        } finally {
            // The temporary file is deleted whether the read succeeds or fails.
            file.delete();
        }
    }
}
