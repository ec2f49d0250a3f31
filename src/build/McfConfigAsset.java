import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The build's writer of the device's MCF config asset: it takes the plain JSON that the
 * repository holds (src/main/mcf) and writes it in the form that the app's reader takes
 * (McfInitRunnable.readMcfConfig: Blowfish with the key that the reader names). The build
 * (app.xml) runs it with Java's source launcher: java McfConfigAsset.java JSON ASSET
 */
public class McfConfigAsset {
    public static void main(String[] args) throws Exception {
        Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(
                "BLOWFISH_KEY".getBytes(StandardCharsets.UTF_8), "Blowfish"));
        Files.write(Path.of(args[1]), cipher.doFinal(Files.readAllBytes(Path.of(args[0]))));
    }
}
