/*
 * Builds a signed URL for a resource under a canned policy. The policy JSON names the resource and
 * an expiry in epoch seconds, and is signed with SHA1withRSA using the caller's private key. The
 * signature is Base64-encoded with URL-safe substitutions and appended to the resource with the
 * expiry and key pair id as query parameters. getSignedURLWithCannedPolicy runs these steps in
 * that order, and each step logs and returns null on failure, so callers get null instead of an
 * exception.
 */
package com.a9.vs.marsoemlibrary.security;

import android.util.Base64;
import android.util.Log;

import com.a9.vs.marsoemlibrary.config.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class CloudFrontUrlSignerUtil {

    private static final String TAG = CloudFrontUrlSignerUtil.class.getSimpleName();

    private static final String UTF8 = "UTF-8";
    /**
     * One generator shared by every signing call, handed to initSign.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();



    /**
     * The expiry is truncated to whole seconds, e.g. 1,700,000,000,999 ms becomes 1700000000.
     */
    private static String buildCannedPolicy( String resourceUrlOrPath, Date expiresOn )  {
        return new StringBuilder(512)
                .append("{\"Statement\":[{\"Resource\":\"").append(resourceUrlOrPath)
                .append("\",\"Condition\":{\"DateLessThan\":{\"AWS:EpochTime\":")
                .append(TimeUnit.MILLISECONDS.toSeconds(expiresOn.getTime()))
                .append("}}}]}")
                .toString();
    }

    public static String getSignedURLWithCannedPolicy( String resourceUrlOrPath, String keyPairId, PrivateKey privateKey, Date
            expiresOn)  {
        try {
            String policy = buildCannedPolicy(resourceUrlOrPath, expiresOn);
            byte[] signatureBytes = signWithSha1RSA(policy.getBytes(UTF8), privateKey);
            String signature =  makeBytesUrlSafe(signatureBytes);
            // Null here means signing or encoding failed, since both helpers log and return null
            // instead of throwing.
            if (signature == null) {
                return null;
            }
            // A '?' already in the resource switches the separator: /a.jpg gets ?Expires=...,
            // /a.jpg?w=1 gets &Expires=..., and Expires repeats the same truncated seconds that
            // were signed in the policy.
            return new StringBuilder(resourceUrlOrPath)
                    .append(resourceUrlOrPath.indexOf('?') >= 0 ? '&' : '?')
                    .append("Expires=")
                    .append(TimeUnit.MILLISECONDS.toSeconds(expiresOn.getTime()))
                    .append("&Signature=")
                    .append(signature)
                    .append("&Key-Pair-Id=")
                    .append(keyPairId)
                    .toString();
        } catch ( Exception e ) {
            Log.e(TAG, "Exception = ", e);
        }
        return null;
    }

    private static PrivateKey loadPrivateKey(File privateKeyFile)
            throws IOException, InvalidKeySpecException {
            // The extension check ignores case, and any extension other than .pem or .der returns
            // null without opening the file; close failures are ignored so the parsed key or the
            // parse exception is what reaches the caller.
            if (privateKeyFile.getAbsolutePath().toLowerCase().endsWith(".pem")) {
                InputStream stream = new FileInputStream(privateKeyFile);
                try {
                    return PEM.readPrivateKey(stream);
                } finally {
                    try {
                        stream.close();
                    } catch (IOException e) {
                       // Ignore
                    }
                }
            } else if (privateKeyFile.getAbsolutePath().toLowerCase().endsWith(".der")) {
                InputStream stream = new FileInputStream(privateKeyFile);
                try {
                    return RSA.privateKeyFromPKCS8(FileUtils.readFromInputStreamToByteArray(stream));
                } finally {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        // Ignore
                    }
                }


        }
        return null;
    }

    private static String makeBytesUrlSafe(byte[] bytes)
    {
        try {
            // DEFAULT flags pad with '=' and wrap the output with newlines, which is why newlines
            // are stripped below.
            byte[] encoded = Base64.encode(bytes, Base64.DEFAULT);
            // Replaces the three Base64 characters that carry meaning in URLs, in place, with '-',
            // '_' and '~'; all other bytes stay unchanged.
            for ( int i = 0; i < encoded.length; ++i ) {
                switch ( encoded[i] ) {
                    case (byte) '+' : encoded[i] = '-'; continue;
                    case (byte) '=' : encoded[i] = '_'; continue;
                    case (byte) '/' : encoded[i] = '~'; continue;
                    default: continue;
                }
            }
            return new String(encoded, UTF8).replaceAll("\n", "");
        } catch ( Exception e ) {
            Log.e(TAG, "Exception = ", e);
        }
        return null;
    }

    /**
     * Returns the raw signature bytes, or null after logging when the algorithm is unavailable or
     * the key cannot sign.
     */
    private static byte[] signWithSha1RSA(byte[] bytes, PrivateKey key) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(key, SECURE_RANDOM);
            signature.update(bytes);
            return signature.sign();
        } catch ( Exception e ) {
            Log.e(TAG, "Exception = ", e);
        }
        return null;
    }

}
