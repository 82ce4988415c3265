package com.novell.oauth.samples;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;
import java.util.Scanner;

import org.apache.commons.io.IOUtils;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.lang.JoseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class which can be used to to display information about JWT token.
 *
 */
public class TokenDecoder {


    private static final Logger LOGGER = LoggerFactory.getLogger(TokenDecoder.class);


    /**
     * This method returns the json web key set read the file,
     *
     * @param jwksFileName the file from which the JSON web key set is read
     * @return the keys of the JSON web key set
     * @throws IOException   in case of any problem in reading from file
     * @throws JoseException if the file does not contain a valid JSON web key set
     */
    public static List<JsonWebKey> readKeySet(String jwksFileName) throws IOException, JoseException {
        String jwks;
        // Both streams are closed when the block exits, even if copying fails.
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             FileInputStream fin = new FileInputStream(jwksFileName)) {
            IOUtils.copy(fin, baos);
            // The key set file is decoded as UTF-8 whatever the platform default is.
            jwks = baos.toString("UTF-8");
        }

        JsonWebKeySet jsonWebKeySet = new JsonWebKeySet(jwks);

        return jsonWebKeySet.getJsonWebKeys();

    }


    /**
     * Method to display ID token when algorithm specified is NONE.
     *
     * @param jwt the jwt to be read
     * @throws JoseException if the jwt cannot be parsed
     */
    public static void displayIDTokenWhenSignAlgNONE(String jwt) throws JoseException {

        JsonWebSignature jws = new JsonWebSignature();
        jws.setCompactSerialization(jwt);
        // getPayload checks the header algorithm against these constraints, so only a token whose
        // header says "none" decodes here. Any other algorithm makes getPayload throw a
        // JoseException.
        jws.setAlgorithmConstraints(AlgorithmConstraints.ALLOW_ONLY_NONE);
        System.out.println(String.format("%s: %s", "Header ", jws.getHeaders().getFullHeaderAsJsonString()));
        String payload = jws.getPayload();
        System.out.println(String.format("%s:%s", "Token Payload", payload));

    }


    /**
     * Method which will verify and display ID token if its signature matches
     *
     * @param jwt          the jwt to be read
     * @param jwksFileName The file name from which JSON web key set to be read
     * @throws JoseException         if invalid Json web key set or unable to read from file.
     * @throws MalformedURLException declared for callers, not thrown by this method
     * @throws IOException           in case of any problem in reading from file
     */
    public static void displayIdTokenIfSignatureMatches(String jwt, String jwksFileName) throws JoseException, MalformedURLException, IOException {

        List<JsonWebKey> jsonWebKeys = readKeySet(jwksFileName);
        JsonWebSignature jws = new JsonWebSignature();
        jws.setCompactSerialization(jwt);
        System.out.println(String.format("%s: %s", "Header ", jws.getHeaders().getFullHeaderAsJsonString()));
        // This logs null when the token carries no kid.
        LOGGER.info(String.format("%s:%s", "Kid in JWT Token", jws.getKeyIdHeaderValue()));


        if(jsonWebKeys == null) {
            LOGGER.info(String.format("%s : %s", "Invalid JWKS or unable to read JWKS from file", jwksFileName));
            return;
        }

        // The kid match ignores case, and keys without a kid are skipped. The first match in JWKS
        // order wins. A token with no kid never matches, so it always falls through to the first
        // key.
        JsonWebKey jsonWebkey = jsonWebKeys.stream().filter(key -> (key.getKeyId() != null && key.getKeyId().equalsIgnoreCase(jws.getKeyIdHeaderValue()))).findFirst().orElse(null);
        if(jsonWebkey == null) {
            LOGGER.info("Key ID does not match or not exists, use the first key from JWKS file");
            // An empty key set leaves this null, and the method returns below without verifying.
            jsonWebkey = jsonWebKeys.isEmpty() ? null : jsonWebKeys.get(0); // it is possible that JWKS not have keyid but the JWT JWS have the keyid.
        }

        if(jsonWebkey == null) {
            LOGGER.info("Could not find json web key in JWKS file.");
            return;
        }

        jws.setKey(jsonWebkey.getKey());

        if (!jws.verifySignature()) {
            LOGGER.info("signature mismatch");
            return;
        } else {
            System.out.println("Signature verified successfully");
            // Reached only after verifySignature returned true with the chosen key.
            String payload = jws.getPayload();
            System.out.println(String.format("%s:%s", "Token Payload", payload));
        }
    }


    /**
     * This method takes the JWT string and JWKS file location as input and returns
     * decrypted string
     *
     * @param jwt          the JWT token
     * @param jwksFileName JWKS file location
     * @return decrypted string
     * @throws IOException   in case of any problem in reading from file
     * @throws JoseException if the JWT or the JWKS is invalid or decryption fails
     */
    public static String getIDTokenIfDecryptionSuccessful(String jwt, String jwksFileName) throws IOException, JoseException {
        JsonWebEncryption jwe = new JsonWebEncryption();
        jwe.setCompactSerialization(jwt);
        System.out.println(String.format("%s: %s", "Header ", jwe.getHeaders().getFullHeaderAsJsonString()));
        LOGGER.info("Kid in JWT : " + jwe.getKeyIdHeaderValue());

        List<JsonWebKey> jsonWebKeys = readKeySet(jwksFileName);
        if(jsonWebKeys == null) {
            LOGGER.info(String.format("%s : %s", "Invalid JWKS or unable to read JWKS from file", jwksFileName));
            return null;
        }

        JsonWebKey jsonWebkey = jsonWebKeys.stream().filter(key -> (key.getKeyId() != null && key.getKeyId().equalsIgnoreCase(jwe.getKeyIdHeaderValue()))).findFirst().orElse(null);
        if(jsonWebkey == null) {
            LOGGER.info("Encryption Key ID does not match or not exists, use the first key from JWKS file"); // if for example JWKS does not have kid but encrypted JWT contains kid.
            jsonWebkey = jsonWebKeys.isEmpty() ? null : jsonWebKeys.get(0);
        }

        if(jsonWebkey == null) {
            LOGGER.info("Could not find json web key in JWKS file.");
            return null;
        }

        LOGGER.info("Using Kid to decrypt:  " + jsonWebkey.getKeyId());

        // For an RSA JWK, getKey gives the public half, but decryption needs the private half. The
        // client JWKS must therefore hold the private parameters. Other key types pass getKey
        // directly.
        if (jsonWebkey instanceof RsaJsonWebKey) {
            RsaJsonWebKey rsa = (RsaJsonWebKey) jsonWebkey;
            jwe.setKey(rsa.getPrivateKey());


        } else {
            jwe.setKey(jsonWebkey.getKey());

        }
        // Decryption happens here. A wrong key or altered ciphertext throws JoseException rather
        // than returning null.
        return jwe.getPlaintextString();
    }


    /**
     * The letters shown here must match the switch cases in main.
     */
    public static void displayMainOptions() {

        System.out.println("option a: plain");
        System.out.println("option b:verify signature");
        System.out.println("option c:decryptjwt");
        System.out.println("option d:DecryptAndVerifySignature");
        System.out.println("option e:Exit");

    }

    public static void main(String[] args) {

        Scanner scanner = null;
        try {
            scanner = new Scanner(System.in);
            System.out.print("Enter jwt token:");
            // Scanner.next stops at whitespace, so the token and any file path cannot contain
            // spaces. End of input throws NoSuchElementException, which the catch below reports.
            String jwt = scanner.next().trim();
            displayMainOptions();
            System.out.println("Choose option:");
            String input = scanner.next().trim();

            // Only the first character counts and case matters. For example, "abc" runs option a
            // and "A" prints "invalid option".
            switch (input.charAt(0)) {
                case 'a':

                    displayIDTokenWhenSignAlgNONE(jwt);
                    break;
                case 'b':
                    System.out.print("Enter IDP's JWKS file path:");
                    String jwksFilePath = scanner.next();
                    displayIdTokenIfSignatureMatches(jwt, jwksFilePath);
                    break;
                case 'c':
                    System.out.print("Enter the client's JWKS file path:");
                    jwksFilePath = scanner.next();
                    String idToken = getIDTokenIfDecryptionSuccessful(jwt, jwksFilePath);
                    System.out.println(idToken);
                    break;
                case 'd':
                    String clientFilePath;
                    System.out.print("Enter the encryption key's JWKS file path:");
                    clientFilePath = scanner.next();
                    System.out.print("Enter OAuth Provider(IDP)'s Signing Key JWKS file path:");
                    String idpFilePath = scanner.next();
                    // Option d expects the decrypted plaintext to be a compact signed JWT. It is
                    // decrypted with the client key first, and only then is the inner signature
                    // checked against the IDP keys.
                    idToken = getIDTokenIfDecryptionSuccessful(jwt, clientFilePath);
                    System.out.println("Decrypted jwt is :" + idToken);
                    LOGGER.info("Verifying the JWT signature...");
                    displayIdTokenIfSignatureMatches(idToken, idpFilePath);
                    break;
                case 'e':
                    return;
                default:
                    System.out.println("invalid option");
            }

        }catch (Exception e){

            System.out.println(e.getMessage());
            e.printStackTrace();
        }
    }
}
