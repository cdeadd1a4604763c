/*
 * Makes a throwaway RSA key pair and self-signed certificate with keytool, once for the class. It
 * then runs the mains of LicenseManager and LicenseUtil, with standard output captured through
 * CountersToolsTest.run. One test signs a licence with that key and expects LicenseManager to
 * report it invalid. The other parses the numbers LicenseUtil prints back into bytes and compares
 * them with the certificate's DER encoding.
 */
package com.galvitor.fs.license;

import static com.galvitor.fs.cldb.counters.CountersToolsTest.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * license.LicenseManager and license.LicenseUtil run from their mains on a certificate and key made
 * here with the JDK's keytool (self-signed, not issued by the CA built into LicenseManager).
 */
public class LicenseToolsTest {
  /**
   * Working folder, PEM certificate and signing key, filled once by makeCertificate and read by
   * both tests.
   */
  static File dir;
  static File pem;
  static PrivateKey key;

  @BeforeClass
  public static void makeCertificate() throws Exception {
    dir = Files.createTempDirectory("lic-tools").toFile();
    File ks = new File(dir, "self.p12");
    pem = new File(dir, "self.pem");
    String keytool = System.getProperty("java.home") + "/bin/keytool";
    // Two keytool runs in order: first a key pair in a PKCS12 store, valid two days, then its
    // certificate exported as PEM (-rfc).
    for (String[] cmd : new String[][] {
        {keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "self", "-dname", "CN=self-made issuer",
            "-validity", "2", "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "changeit"},
        {keytool, "-exportcert", "-rfc", "-alias", "self", "-keystore", ks.getPath(), "-storepass", "changeit",
            "-file", pem.getPath()}}) {
      // keytool's output goes to a log file, and any nonzero exit code fails the setup before
      // either test runs.
      assertEquals(0, new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(dir, "keytool.log"))
          .start().waitFor());
    }
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(ks)) {
      store.load(in, "changeit".toCharArray());
    }
    // The private key is taken out of the store so the licence test can sign with it.
    key = (PrivateKey) store.getKey("self", "changeit".toCharArray());
  }

  /** A licence whose signature checks out against the certificate given, but that certificate is self-made. */
  @Test
  public void licenceFromASelfMadeCertificateIsRefused() throws Exception {
    String data = "id: \"self-made\"\n";
    Signature s = Signature.getInstance("SHA1withRSA");
    s.initSign(key);
    s.update(LicenseUtil.getDataForSignature(data));
    File lic = new File(dir, "self.lic");
    // Layout written: begin marker, the data, begin-signature marker, Base64 signature, end
    // marker, each starting on its own line.
    Files.write(lic.toPath(), (LicenseUtil.BeginMsg + "\n" + data + LicenseUtil.BeginSignature + "\n"
        + Base64.getEncoder().encodeToString(s.sign()) + "\n" + LicenseUtil.EndSignature + "\n")
        .getBytes(StandardCharsets.UTF_8));

    // The self-made certificate is passed as both certificate arguments; the output must still end
    // with a validity of false.
    String out = run(() -> LicenseManager.main(new String[] {lic.getPath(), pem.getPath(), pem.getPath()}));
    assertTrue(out, out.trim().endsWith("License validity: false"));
  }

  @Test
  public void licenseUtilPrintsThePemCertificateAsJavaBytes() throws Exception {
    String out = run(() -> {
      try {
        LicenseUtil.main(new String[] {pem.getPath()});
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    });
    // The output is a comma-separated list of signed byte values; commas become spaces and the
    // text is split on whitespace, so "1, -2" gives {1, -2}.
    String[] nums = out.replace(",", " ").trim().split("\\s+");
    byte[] printed = new byte[nums.length];
    for (int i = 0; i < nums.length; i++) {
      printed[i] = Byte.parseByte(nums[i]);
    }
    X509Certificate cert;
    try (FileInputStream in = new FileInputStream(pem)) {
      cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
    }
    // An exact match shows every byte of the encoding was printed, in order.
    assertArrayEquals(cert.getEncoded(), printed);
  }
}
