package com.motorola.camera.provider.photos;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.util.Log;

import com.motorola.camera.Util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;

/**
 * Tells whether a package may exchange data with the photos provider: it must be signed with this
 * app's own certificate, or with one whose SHA-256 digest (lowercase hex, as listed in
 * R.array.trusted_certificates) is among the trusted certificates.
 */
public class TrustedPartners {
    private static final String TAG = TrustedPartners.class.getSimpleName();

    private final Context mContext;
    private final Set<String> mTrustedCertificates;

    public TrustedPartners(Context context, Set<String> trustedCertificates) {
        mContext = context;
        mTrustedCertificates = trustedCertificates;
    }

    /**
     * @param packageName package to check, null when the caller is unknown
     * @return true if the package is this app or signed with a trusted certificate
     */
    public boolean isTrustedApplication(String packageName) {
        if (packageName == null) {
            return false;
        }
        PackageManager pm = mContext.getPackageManager();
        if (pm.checkSignatures(mContext.getPackageName(), packageName)
                == PackageManager.SIGNATURE_MATCH) {
            return true;
        }
        try {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
            SigningInfo signingInfo = info.signingInfo;
            if (signingInfo == null) {
                return false;
            }
            for (Signature signature : signingInfo.getApkContentsSigners()) {
                if (mTrustedCertificates.contains(sha256(signature.toByteArray()))) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            Log.w(TAG, "Cannot check the certificates of " + packageName, e);
        }
        if (Util.DEBUG) Log.d(TAG, "Untrusted package: " + packageName);
        return false;
    }

    private static String sha256(byte[] certificate) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(certificate)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
