/*
 * Checks TokenDecoder.main by scripting its console session. run feeds the token, an option letter
 * and JWKS file paths as newline-joined lines on System.in, and returns the combined output and
 * error text. makeKeys creates the keys and the signed token once and shares them across tests.
 * jwks writes each JWKS file into the test's temporary folder. Expectations match exact printed
 * strings such as "idtoken:" and "Decrypted Token:", and cover a key lookup that reads only the
 * first key of a set.
 */
package com.novell.oauth.samples;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwe.ContentEncryptionAlgorithmIdentifiers;
import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.jwe.KeyManagementAlgorithmIdentifiers;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.OctJwkGenerator;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives TokenDecoder.main as a user does: the typed lines on System.in, what it prints captured. */
public class TokenDecoderTest {

    private static final String PAYLOAD = "{\"sub\":\"alice\"}";
    /**
     * idp signs the shared token, other serves as a wrong key for verification, and client
     * receives encrypted tokens.
     */
    private static RsaJsonWebKey idp;
    private static RsaJsonWebKey other;
    private static RsaJsonWebKey client;
    /**
     * An RS256 token signed by idp with kid "idp", built after the keys exist because sign needs
     * idp.
     */
    private static String signed;

    /**
     * The temporary folder is per test, so each JWKS path lives only for the test that wrote it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void makeKeys() throws Exception {
        // Generating the 2048-bit keys once per class spares every test from making its own.
        idp = rsaKey("idp");
        other = rsaKey("other");
        client = rsaKey("client");
        signed = sign(idp);
    }

    @Test
    public void optionAPrintsPayloadOfUnsignedTokenOnly() throws Exception {
        // For the unsigned token, option a prints the payload on the line after "idtoken:".
        assertTrue(run(sign(null), "a").contains("idtoken:\n" + PAYLOAD));
        // A signed token given to option a must not show its payload.
        assertFalse(run(signed, "a").contains(PAYLOAD));
    }

    @Test
    public void optionBVerifiesSignatureAndPrintsPayload() throws Exception {
        String out = run(signed, "b", jwks(idp));
        assertTrue(out.contains("Signature verified successfully"));
        // After a good signature, the payload follows on the line after "Decrypted Token:".
        assertTrue(out.contains("Decrypted Token:\n" + PAYLOAD));
    }

    @Test
    public void optionBUsesOnlyTheFirstKey() throws Exception {
        // idp sits second in the set, and only the first key, other, is tried. The signature
        // therefore fails even though the right key is present.
        String out = run(signed, "b", jwks(other, idp));
        assertTrue(out.contains("signature mismatch"));
        assertFalse(out.contains(PAYLOAD));
    }

    @Test
    public void emptyKeySetFindsNoKey() throws Exception {
        String out = run(signed, "b", jwks());
        // An empty set yields no key, which is reported as "json web key is null".
        assertTrue(out.contains("json web key is null"));
        assertFalse(out.contains(PAYLOAD));
        String rsa = encrypt(PAYLOAD, client, KeyManagementAlgorithmIdentifiers.RSA_OAEP_256);
        // Option c with an empty set prints the same message and then "null" on the next line.
        assertTrue(run(rsa, "c", jwks()).contains("json web key is null\nnull"));
    }

    @Test
    public void missingJwksFilePrintsTheErrorAndNoPayload() throws Exception {
        // No file is created at this path, so opening it fails and the error text is printed.
        String out = run(signed, "b", folder.getRoot() + "/absent.json");
        assertTrue(out.contains("absent.json (No such file or directory)"));
        assertFalse(out.contains(PAYLOAD));
    }

    @Test
    public void optionCDecryptsWithRsaPrivateKeyAndWithOctKey() throws Exception {
        // RSA_OAEP_256 uses client's public key, and decryption needs the private part written by
        // jwks.
        String rsa = encrypt(PAYLOAD, client, KeyManagementAlgorithmIdentifiers.RSA_OAEP_256);
        assertTrue(run(rsa, "c", jwks(client)).contains(PAYLOAD));

        // A 128-bit secret matches A128KW, which covers the symmetric path of option c.
        JsonWebKey oct = OctJwkGenerator.generateJwk(128);
        String aes = encrypt(PAYLOAD, oct, KeyManagementAlgorithmIdentifiers.A128KW);
        assertTrue(run(aes, "c", jwks(oct)).contains(PAYLOAD));
    }

    @Test
    public void optionDDecryptsThenVerifiesTheInnerToken() throws Exception {
        // The signed JWS is the JWE plaintext. The decryption key set is typed before the
        // verification key set.
        String nested = encrypt(signed, client, KeyManagementAlgorithmIdentifiers.RSA_OAEP_256);
        String out = run(nested, "d", jwks(client), jwks(idp));
        // This message starts with a lowercase "decrypted", unlike the later "Decrypted Token:"
        // line.
        assertTrue(out.contains("decrypted jwt is :" + signed));
        assertTrue(out.contains("Signature verified successfully"));
        assertTrue(out.contains("Decrypted Token:\n" + PAYLOAD));
    }

    @Test
    public void optionEExitsAndOtherLettersAreInvalid() throws Exception {
        // "e" leaves the prompt as the last output, and "x" takes the invalid-option branch.
        assertTrue(run("token", "e").endsWith("Choose option:\n"));
        assertTrue(run("token", "x").contains("invalid option"));
    }

    // Helper: keys, tokens and JWKS files made with jose4j, and one run of main.

    private static RsaJsonWebKey rsaKey(String kid) throws Exception {
        RsaJsonWebKey key = RsaJwkGenerator.generateJwk(2048);
        key.setKeyId(kid);
        return key;
    }

    /** Signs the payload with RS256, or leaves it unsigned (alg "none") when the key is null. */
    private static String sign(RsaJsonWebKey key) throws Exception {
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(PAYLOAD);
        if (key != null) {
            jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
            jws.setKey(key.getPrivateKey());
            // The kid header names the signing key inside the token.
            jws.setKeyIdHeaderValue(key.getKeyId());
        } else {
            jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.NONE);
            // Without a key, the constraints must admit "none" for serialization to succeed.
            jws.setAlgorithmConstraints(AlgorithmConstraints.ALLOW_ONLY_NONE);
        }
        return jws.getCompactSerialization();
    }

    private static String encrypt(String plaintext, JsonWebKey key, String alg) throws Exception {
        JsonWebEncryption jwe = new JsonWebEncryption();
        jwe.setPlaintext(plaintext);
        jwe.setAlgorithmHeaderValue(alg);
        // Content encryption is fixed, and only alg changes per caller.
        jwe.setEncryptionMethodHeaderParameter(ContentEncryptionAlgorithmIdentifiers.AES_128_CBC_HMAC_SHA_256);
        // This is the public key for an RSA JWK and the secret for an oct JWK.
        jwe.setKey(key.getKey());
        return jwe.getCompactSerialization();
    }

    private String jwks(JsonWebKey... keys) throws Exception {
        File file = folder.newFile();
        // INCLUDE_PRIVATE puts private members in the file so that options c and d can decrypt.
        String json = new JsonWebKeySet(keys).toJson(JsonWebKey.OutputControlLevel.INCLUDE_PRIVATE);
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    private static String run(String... lines) {
        InputStream in = System.in;
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        try {
            // The lines are joined by "\n" with none after the last, so the input ends at the end
            // of the stream.
            System.setIn(new ByteArrayInputStream(String.join("\n", lines).getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(captured, true));
            // Error output shares the captured buffer, so the asserts see error messages in order
            // with normal output.
            System.setErr(System.out);
            TokenDecoder.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
            System.setErr(err);
        }
        return new String(captured.toByteArray(), StandardCharsets.UTF_8);
    }
}
