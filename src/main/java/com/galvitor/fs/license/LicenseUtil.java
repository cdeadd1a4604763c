/*
 * Verifies signed license text and turns it into a LicenseInfo message. A caller first splits the
 * text into data and signature with parseLicense, then passes both to parseMessage. parseMessage
 * strips whitespace from the data to get the signed bytes and checks the issuer certificate
 * against the given root CA, applying CRLs if any parse. It then verifies the RSA signature over
 * those bytes, decodes the data as protobuf, and stamps it with a Base64 digest of the signed
 * bytes. A command-line mode prints a PEM certificate's bytes as decimal values.
 */
package com.galvitor.fs.license;

import com.google.protobuf.TextFormat;
import com.galvitor.baseutils.tedutils.TedServer;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.proto.License.LicenseInfo;
import com.galvitor.security.SecurityConf;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CRL;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Utility functions for parsing/decoding/verifying of license-parts*/
public class LicenseUtil {
    private static final Logger LOG = LogManager.getLogger(LicenseManager.class);

    /**
     * Markers that split the text license: parseLicense uses the message and signature markers,
     * getLicenseBuilder uses BeginData, and the certificate pair below is only read by DERToASN1.
     */
    public static final String BeginMsg = "-----BEGIN SIGNED MESSAGE-----";
    public static final String BeginData = "-----BEGIN DATA-----";
    public static final String BeginSignature = "-----BEGIN SIGNATURE-----";
    public static final String EndSignature = "-----END SIGNATURE-----";
    public static final String EndLicHash = "-----END MESSAGE HASH-----";
    private static final String BeginCert = "-----BEGIN CERTIFICATE-----";
    private static final String EndCert = "-----END CERTIFICATE-----";

    /**
     * Same as the longer overload with skipFipsConfigheck false, so the algorithm follows
     * useSHA256 and the FIPS setting.
     */
    public static LicenseInfo parseMessage(X509Certificate maprCA, String data, String signature,
            StringBuilder errMsg, File issuerCert, List<String> crls, boolean useSHA256) {
        return parseMessage(maprCA,data,signature,errMsg,issuerCert,crls,useSHA256,false);
    }

    /**
     * Returns null when verification fails or anything throws; errMsg may be null here and then
     * only the log gets the message.
     */
    public static LicenseInfo parseMessage(X509Certificate maprCA, String data, String signature,
            StringBuilder errMsg, File issuerCert, List<String> crls, boolean useSHA256, boolean skipFipsConfigheck) {
        LicenseInfo info = null;
        try {
            // The bytes that are verified and hashed are the data with every whitespace character
            // removed, so line wrapping in the license text does not change them.
            byte[] protobuf = getDataForSignature(data);
            boolean valid = isValid(maprCA, issuerCert, crls, errMsg, protobuf, signature, useSHA256, skipFipsConfigheck);
            TedServer tedSrv = CLDBServerHolder.getInstance().getTedServer();
            // When TED event 1417 is enabled on the CLDB server, the result of isValid is
            // overridden and the license is decoded even with a failed signature.
            if (tedSrv != null && tedSrv.eventEnabled(1417)) {
                LOG.info("****** TED QA_LICENSE_BYPASS_VALIDATION ENABLED ******");
                LOG.info("***** LICENSE SIGNATURE CHECK WILL BE IGNORED ******");
                valid = true;
            }

            if (valid) {
                LicenseInfo.Builder lb = getLicenseBuilder(data);
                // The hash is taken over the whitespace-stripped signed bytes, not over the
                // decoded protobuf.
                String hash = getHash(protobuf, useSHA256);
                setRequiredProperties(lb, hash);
                info = lb.build();
            }
        } catch (Exception e) {
            String err = "failed to decode message: " + e.getMessage();
            if (errMsg != null) {
                errMsg.append(err);
            }
            if (LOG.isErrorEnabled()) {
                LOG.error(err, e);
            }
        }
        return info;
    }

    private static LicenseInfo.Builder getLicenseBuilder(String data) throws Exception {
        LicenseInfo.Builder lb = LicenseInfo.newBuilder();

        // Text without BeginData is read as protobuf text format; otherwise everything after the
        // marker, up to the end of the string, is Base64-decoded and merged as binary protobuf.
        int dataBegin = data.indexOf(BeginData);
        if (dataBegin == -1) {
            // merge plain-text license-info
            TextFormat.merge(data, lb);
        } else {
            dataBegin += BeginData.length();
            String proto = data.substring(dataBegin);
            byte[] pArr = Base64.decodeBase64(proto.getBytes());
            lb.mergeFrom(pArr);
        }
        return lb;
    }

    /**
     * Relative expiry is resolved at parse time, so each parse moves the install date to now.
     * Example: now = 1,000,000 s and expiresAfterInstallIn = 30 days gives expirationdate
     * 1,000,000 + 30 × 86,400 = 3,592,000.
     */
    private static void setRequiredProperties(LicenseInfo.Builder lb, String hash) {
        lb.setHash(hash);
        if (lb.hasExpiresAfterInstallIn()) {
            long now = System.currentTimeMillis() / 1000; // unix-time
            long n = lb.getExpiresAfterInstallIn();
            n = now + n * 24 * 60 * 60; // convert num-of-days to seconds
            lb.setInstallDate(now);
            lb.setExpirationdate(n);
        }
    }

    private static byte[] decodeBase64(String s) throws UnsupportedEncodingException {
        byte[] dec = Base64.decodeBase64(s.getBytes("UTF-8"));
        return dec;
    }

    /**
     * Checks run in order: build the CRL store, load the issuer certificate, validate it against
     * maprCA, then verify the signature with that certificate's public key. Any failure returns
     * false without trying the later steps.
     */
    private static boolean isValid(X509Certificate maprCA, File issuerCertFile, List<String> crls, StringBuilder errMsg,
            byte[] data, String sign, boolean useSHA256, boolean skipFipsConfigheck) {
        CertStore crlStore = getCRLStore(crls);

        X509Certificate issuerCert = getCertificate(issuerCertFile);
        if (issuerCert == null) {
            // error is logged in getCertificate
            return false;
        }

        boolean valid = validateCertPath(maprCA, issuerCert, crlStore);
        if (!valid) {
            return false;
        }

        try {
            Signature sig;
            // skipFipsConfigheck forces SHA256withRSA from SunRsaSign whatever useSHA256 says.
            // Otherwise SHA-256 uses BCFIPS under FIPS, and SHA-1 is refused under FIPS.
            if(skipFipsConfigheck){
                sig = Signature.getInstance("SHA256withRSA", "SunRsaSign");
            }else{
                if(useSHA256){
                    if(SecurityConf.isFipsEnabled()){
                        sig = Signature.getInstance("SHA256withRSA", "BCFIPS");
                    }else{
                        sig = Signature.getInstance("SHA256withRSA", "SunRsaSign");
                    }
                }else{
                    if(SecurityConf.isFipsEnabled()){
                        if (LOG.isWarnEnabled()) {
                            LOG.warn("Fips is enabled - skipping unsupported algorightm SHA1");
                        }

                        // This refusal only logs a warning and leaves errMsg untouched.
                        return false;
                    }else{
                        sig = Signature.getInstance("SHA1withRSA", "SunRsaSign");
                    }
                }
            }

            sig.initVerify(issuerCert);
            sig.update(data, 0, data.length);

            // The signature text is Base64-decoded only after the data has been fed to the
            // verifier. A decode or verify exception lands in the catch below as a failure.
            byte[] signature = decodeBase64(sign);
            valid = sig.verify(signature);
            if (!valid) {
                String err = "Signature validation failed";
                if (errMsg != null) {
                    errMsg.append(err);
                }
                if (LOG.isErrorEnabled()) {
                    LOG.error(err);
                }
            }
        } catch (Exception e) {
            valid = false;
            String err = "Could not validate signature: " + e.getMessage();
            if (errMsg != null) {
                errMsg.append(err);
            }
            if (LOG.isErrorEnabled()) {
                LOG.error(err, e);
            }
        }
        return valid;
    }

    /**
     * Returns null when no CRL could be parsed or when any CRL fails, discarding those already
     * read. A null store switches revocation checking off in validateCertPath rather than failing.
     */
    private static CertStore getCRLStore(List<String> crls) {
        CertStore crlStore = null;
        HashSet<CRL> crlSet = new HashSet<CRL>();

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (String crl : crls) {
                ByteArrayInputStream bis = new ByteArrayInputStream(crl.getBytes("UTF-8"));
                Collection<? extends CRL> coll = cf.generateCRLs(bis);
                crlSet.addAll(coll);
            }
            if (crlSet.size() > 0) {
                CollectionCertStoreParameters p = new CollectionCertStoreParameters(crlSet);
                crlStore = CertStore.getInstance("Collection", p);
            }
        } catch (Exception e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("failed to getCRLStore", e);
            }
        }
        return crlStore;
    }

    /**
     * Returns null on any read or parse error after logging it, and the stream is closed in every
     * case.
     */
    private static X509Certificate getCertificate(File certFile) {
        X509Certificate cert = null;
        FileInputStream fis = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            fis = new FileInputStream(certFile);
            cert = (X509Certificate) cf.generateCertificate(fis);
        } catch (Exception e) {
            if (LOG.isErrorEnabled()) {
                LOG.error("failed to create certfificate from: " + certFile, e);
            }
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception ie) {
                // noop
            }
        }

        return cert;
    }

    /**
     * The path holds just the issuer certificate, so it must be signed directly by rootCA. Any
     * validation exception yields false; the validator result itself is not inspected.
     */
    private static boolean validateCertPath(X509Certificate rootCA, X509Certificate issuerCert, CertStore crlStore) {
        boolean valid = false;
        TrustAnchor tAnchor = new TrustAnchor(rootCA, null);

        try {
            PKIXParameters params = new PKIXParameters(Collections.singleton(tAnchor));

            // With CRLs, a revoked issuer fails validation; without them revocation is not checked
            // at all.
            if (crlStore != null) {
                params.setRevocationEnabled(true);
                params.addCertStore(crlStore);
            } else {
                params.setRevocationEnabled(false);
            }

            ArrayList<Certificate> cList = new ArrayList<Certificate>(1);
            cList.add(issuerCert);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            CertPath cp = cf.generateCertPath(cList);
            CertPathValidator cpv = CertPathValidator.getInstance("PKIX");
            PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult) cpv.validate(cp, params);
            valid = true;
        } catch (Exception e) {
            if (LOG.isErrorEnabled()) {
                LOG.error("couldn't validate issuer certificate with CA: " + e.getMessage(), e);
            }
        }
        return valid;
    }

    // PARSE the text license into the 2 parts: data and signature
    // and return the offset of the signature end-marker (-1 on error).
    static int parseLicense(String license, StringBuilder data, StringBuilder sig, StringBuilder errMsg, int beginOffset) {
        int sigEnd = -1;

        int licBegin = license.indexOf(BeginMsg, beginOffset);
        if (licBegin == -1) {
            String err = "Missing preamble: " + BeginMsg;
            errMsg.append(err);
            LOG.error(err);
            return sigEnd;
        }
        licBegin += BeginMsg.length();

        int sigBegin = license.indexOf(BeginSignature, licBegin);
        if (sigBegin == -1) {
            String err = "Missing signature: (begin-marker)" + BeginSignature;
            errMsg.append(err);
            LOG.error(err);
            return sigEnd;
        }
        sigEnd = license.indexOf(EndSignature, sigBegin);
        if (sigEnd == -1) {
            String err = "Missing signature (end-marker): " + EndSignature;
            errMsg.append(err);
            LOG.error(err);
            return sigEnd;
        }
        char[] licArr = license.toCharArray();
        // Data is everything between the end of BeginMsg and the start of BeginSignature,
        // including any BeginData marker and whitespace.
        data.append(licArr, licBegin, sigBegin - licBegin);

        sigBegin += BeginSignature.length();
        sig.append(licArr, sigBegin, sigEnd - sigBegin);
        return sigEnd;
    }

    /**
     * Checks only that the CRL is signed by rootCA's key, not its dates. errMsg must be non-null.
     */
    public static boolean validateCRL(String crl, StringBuilder errMsg, X509Certificate rootCA) {
        boolean valid = false;
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(crl.getBytes("UTF-8"));
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509CRL c = (X509CRL) cf.generateCRL(bis);
            c.verify(rootCA.getPublicKey());
            valid = true;
        } catch (Exception e) {
            errMsg.append("could not validate CRL: ").append(e.getMessage());
        }
        return valid;
    }

    // Creates SHA-1 or SHA-256 Hash in B64 string of the signable-data.
    public static String getHash(byte[] data, boolean useSHA256) {
        String hash = null;
        try {
            MessageDigest md;
            if(useSHA256){
                md = MessageDigest.getInstance("SHA-256");
            }else{
                md = MessageDigest.getInstance("SHA-1");
            }
            byte[] dig = md.digest(data);
            byte[] b64 = Base64.encodeBase64(dig);
            hash = new String(b64, "UTF-8");
        } catch (Exception e) {
            if (LOG.isErrorEnabled()) {
                LOG.error("could not create hash: ", e);
            }
        }
        return hash;
    }

    // --------------------------------------------------------------------------------------------------
    // -----XXXX----|----TOOL--FUNCTIONS---------------------------------------------------|----XXXXX--
    // --------------------------------------------------------------------------------------------------
    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            // converting from DER to ASN1
            DERToASN1(args[0]);
            return;
        }
    }

    /**
     * The first line must be exactly BeginCert; lines up to EndCert are joined and Base64-decoded.
     */
    private static void DERToASN1(String f) throws Exception {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new FileReader(f));
        String line = br.readLine();
        if (!line.equals(BeginCert)) {
            System.out.printf("DER certificate missing %s\n", BeginCert);
            return;
        }
        while ((line = br.readLine()) != null) {
            if (line.equals(EndCert)) {
                break;
            }
            sb.append(line).append("\n");
        }
        byte[] cert = sb.toString().getBytes("UTF-8");
        byte[] dec = Base64.decodeBase64(cert);
        int MaxCol = 15;
        // Bytes print as signed decimals (Java bytes run from -128 to 127), each padded to width 4
        // with a trailing comma. A new row starts before every 15th byte, so output begins with a
        // blank line.
        for (int i = 0; i < dec.length; i++) {
            if ((i % MaxCol) == 0) {
                System.out.println();
            }
            System.out.printf("%4d,", dec[i]);
        }
        System.out.println();
    }

    // skip whitespace (\n, \t, ' ')
    public static byte[] getDataForSignature(String data) {
        int len = data.length();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for (int i = 0; i < len; i++) {
            char ch = data.charAt(i);
            if (!Character.isWhitespace(ch)) {
                bos.write(ch);
            }
        }
        return bos.toByteArray();
    }

    /**
     * Reads in 1024-byte chunks until end of stream and closes the caller's stream when done.
     */
    public static byte[] readFully(InputStream is) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int nread = 0;
        while ((nread = is.read(buf)) != -1) {
            bos.write(buf, 0, nread);
        }
        is.close();
        return bos.toByteArray();
    }
}
