/*
 * Carries the outcome of a server certificate check: error, verified and continue flags, a
 * message, the server address, and a smart-card certificate status decoded from an integer. The
 * private constructor sets these fixed values. Afterwards, private callbacks with JNI annotations,
 * which nothing inside the class calls, add CA names and attach an X509 summary of the
 * certificate. Getters expose the values, and the CA list is copied to a fresh array on each call.
 */
package com.drarovex.pcoip.broker.client;

import com.drarovex.pcoip.common.jni.JNICallback;
import com.drarovex.pcoip.common.jni.JNIClass;
import com.drarovex.pcoip.common.jni.JNIConstructor;

import java.util.ArrayList;
import java.util.List;

@JNIClass
public class CertResult extends BaseResult {
    private final List<String> caNames = new ArrayList<>();

    private final boolean error;
    private final boolean verified;
    private final boolean allow;
    private final String msg;
    private final String address;
    private final ESCardCertificateStatus status;

    /**
     * Not final, and null until setX509CertInfo runs. Each later call replaces the previous X509,
     * so getX509Information can return null.
     */
    private X509 x509Inf;

    @JNIConstructor
    private CertResult(boolean error, boolean verified, boolean continueConnecting, String msg, String address, int certStatus) {
        super(ResultType.CertResult);
        this.error = error;
        this.verified = verified;
        // The continueConnecting argument is stored as allow and read back through
        // allowToContinue.
        this.allow = continueConnecting;
        this.msg = msg;
        this.address = address;
        // ESCardCertificateStatus.from accepts only 0, 1 and 2. Any other status, for example 3,
        // throws IllegalArgumentException and the object is never built.
        this.status = ESCardCertificateStatus.from(certStatus);
    }

    @Override
    public String toString() {
        return "CertResult [caNames=" + caNames + ", error=" + error
                + ", verified=" + verified + ", allow=" + allow
                + ", msg=" + msg + ", address=" + address + ", status=" + status
                + ", x509Inf=" + x509Inf + "]";
    }

    @JNICallback
    private void setX509CertInfo(
            String issuedToCN,
            String issuedToO,
            String issuedToOU,
            String serialNo,
            String issuedByCN,
            String issuedByO,
            String issuedByOU,
            String issuedOn,
            String expiresOn,
            String sha1Fingerprint,
            String md5Fingerprint) {

        this.x509Inf = new X509(
                issuedToCN,
                issuedToO,
                issuedToOU,
                serialNo,
                issuedByCN,
                issuedByO,
                issuedByOU,
                issuedOn,
                expiresOn,
                sha1Fingerprint,
                md5Fingerprint
        );
    }

    @JNICallback
    private void addCA(String caName) {
        // Null and blank names are dropped and kept names are trimmed, so "  Root CA " is stored
        // as "Root CA" and "   " adds nothing. Duplicates are kept.
        if (caName != null && !caName.trim().isEmpty()) {
            this.caNames.add(caName.trim());
        }
    }

    public X509 getX509Information() {
        return x509Inf;
    }

    /**
     * Returns a new array of the trimmed names, in the order addCA accepted them.
     */
    public String[] getCAs() {
        return caNames.toArray(new String[caNames.size()]);
    }

    public boolean isError() {
        return this.error;
    }

    public boolean isCertVerified() {
        return this.verified;
    }

    public boolean allowToContinue() {
        return this.allow;
    }

    public String getOpenSSLMessage() {
        return this.msg;
    }

    public String getServerAddress() {
        return this.address;
    }

    public ESCardCertificateStatus getScardCertStatus() {
        return status;
    }

    public enum ESCardCertificateStatus {
        kSCardCertResultOk,
        kSCardCertMultipleCerts,
        kSCardCertInvalid;

        public static ESCardCertificateStatus from(int intValue) {
            switch (intValue) {
                case 0: return kSCardCertResultOk;
                case 1: return kSCardCertMultipleCerts;
                case 2: return kSCardCertInvalid;
                default: throw new IllegalArgumentException("Unsupported value: " + intValue);
            }
        }
    }

    /**
     * Holder of eleven certificate strings, all public and final. They are stored exactly as
     * given, with no parsing of dates, serial numbers or fingerprints.
     */
    public static class X509 {
        public final String issuedToCN;
        public final String issuedToO;
        public final String issuedToOU;
        public final String serialNo;
        public final String issuedByCN;
        public final String issuedByO;
        public final String issuedByOU;
        public final String issuedOn;
        public final String expiresOn;
        public final String sha1Fingerprint;
        public final String md5Fingerprint;


        /**
         * Private, but CertResult encloses this class and so can reach it; setX509CertInfo creates
         * instances through this constructor.
         */
        @JNIConstructor
        private X509(final String certIssuedToCN, final String certIssuedToO,
                    final String certIssuedToOU, final String certSerialNo,
                    final String certIssuedByCN,
                    final String certIssuedByO, final String certIssuedByOU,
                    final String certIssuedOn,
                    final String certExpiresOn, final String certSHA1Fingerprint,
                    final String certMD5Fingerprint) {
            this.issuedToCN = certIssuedToCN;
            this.issuedToO = certIssuedToO;
            this.issuedToOU = certIssuedToOU;

            this.serialNo = certSerialNo;

            this.issuedByCN = certIssuedByCN;
            this.issuedByO = certIssuedByO;
            this.issuedByOU = certIssuedByOU;

            this.issuedOn = certIssuedOn;
            this.expiresOn = certExpiresOn;

            this.sha1Fingerprint = certSHA1Fingerprint;
            this.md5Fingerprint = certMD5Fingerprint;
        }

        @Override
        public String toString() {
            return "X509 [issuedToCN=" + issuedToCN + ", issuedToO="
                    + issuedToO + ", issuedToOU=" + issuedToOU + ", serialNo="
                    + serialNo + ", issuedByCN=" + issuedByCN + ", issuedByO="
                    + issuedByO + ", issuedByOU=" + issuedByOU + ", issuedOn="
                    + issuedOn + ", expiresOn=" + expiresOn
                    + ", sha1Fingerprint=" + sha1Fingerprint + ", md5Fingerprint="
                    + md5Fingerprint + "]";
        }

    }
}
