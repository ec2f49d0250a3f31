package com.a9.vs.marsoemlibrary.security;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads keys from PEM text: Base64 blocks between "-----BEGIN ...-----" and "-----END ...-----"
 * lines. Text outside the blocks is skipped.
 */
public class PEM {
    private static final String BEGIN_MARKER = "-----BEGIN ";
    private static final String END_MARKER = "-----END ";

    private PEM() {
    }

    /**
     * The first private key in the stream; only PKCS#8 keys are read.
     */
    public static PrivateKey readPrivateKey(InputStream is) throws InvalidKeySpecException, IOException {
        for (PEMObject object : readPEMObjects(is)) {
            if (object.getPEMObjectType() == PEMObjectType.PRIVATE_KEY_PKCS8) {
                return RSA.privateKeyFromPKCS8(object.getDerBytes());
            }
        }
        throw new InvalidKeySpecException("Found no PKCS#8 private key");
    }

    private static List<PEMObject> readPEMObjects(InputStream is) throws IOException {
        List<PEMObject> objects = new ArrayList<PEMObject>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.US_ASCII));
        String beginMarker = null;
        StringBuilder base64 = null;
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            line = line.trim();
            if (beginMarker == null) {
                if (line.startsWith(BEGIN_MARKER)) {
                    beginMarker = line;
                    base64 = new StringBuilder();
                }
            } else if (line.startsWith(END_MARKER)) {
                objects.add(new PEMObject(beginMarker, Base64.decode(base64.toString(), Base64.DEFAULT)));
                beginMarker = null;
            } else {
                base64.append(line);
            }
        }
        return objects;
    }
}
