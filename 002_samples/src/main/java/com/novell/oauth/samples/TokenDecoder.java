/*
 * Reads a compact JWT and a menu choice from standard input, then prints the token's payload by
 * one of four routes: unsigned read, signature check against a JWKS file, decryption with a JWKS
 * file, or decryption followed by a signature check of the decrypted result. Every route that
 * needs a key loads it through readKeySet, which turns a JWKS file into a list of keys. The
 * key-using methods then pick one key from that list, attach it to a jose4j object, and let that
 * object verify or decrypt.
 */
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

public class TokenDecoder {

    public static List<JsonWebKey> readKeySet(String jwksFileName) throws IOException, JoseException {
        String jwks ;
        // Both streams are closed by try-with-resources before parsing. The file bytes are decoded
        // as UTF-8 so the JSON text reaches JsonWebKeySet intact.
        try ( ByteArrayOutputStream baos=new ByteArrayOutputStream(); FileInputStream fin = new FileInputStream(jwksFileName)) {
           
            IOUtils.copy(fin, baos);
             jwks = baos.toString("UTF-8");
        }
        // Malformed JWKS JSON makes this throw JoseException, which reaches the caller before any
        // key is chosen.
        JsonWebKeySet jsonWebKeySet = new JsonWebKeySet(jwks);
        return jsonWebKeySet.getJsonWebKeys();
    }
    public static void displayIDTokenWhenSignAlgNONE(String jwt)throws JoseException
    {
        JsonWebSignature jws = new JsonWebSignature();
	jws.setCompactSerialization(jwt);
        // The constraints permit only the "none" algorithm, so no key is set on this object.
        jws.setAlgorithmConstraints(AlgorithmConstraints.ALLOW_ONLY_NONE);
        String payload = jws.getPayload();
        System.out.println("idtoken:");
        System.out.println(payload);
    }
    public static void displayIdTokenIfSignatureMatches(String jwt,String jwksFileName)throws JoseException,  MalformedURLException, IOException 
    {  
        List<JsonWebKey> jsonWebKeys=readKeySet(jwksFileName);
    	// Only the first key in the file is used, whatever kid the JWT carries. An empty key set
    	// leaves it null.
    	JsonWebKey jsonWebkey=jsonWebKeys.isEmpty() ? null : jsonWebKeys.get(0) ;
        if (null==jsonWebkey) {
            System.out.println("json web key is null");
        }else
        {
        // Create a new JsonWebSignature and set the JSON Web Key to be used to verify the signature.
        JsonWebSignature jws = new JsonWebSignature();
        jws.setKey(jsonWebkey.getKey());        
        jws.setCompactSerialization(jwt);
        // Verify the signature.
        boolean verifiedSignature = jws.verifySignature();       
        if (!verifiedSignature) {
            System.out.println("signature mismatch");
        } else {
            System.out.println("Signature verified successfully");
            // get Payload.
            String payload = jws.getPayload();
            System.out.println("Decrypted Token:");
            System.out.println(payload);
        }}
    }

    public static String getIDTokenIfDecryptionSuccessful(String jwt, String jwksFileName) throws IOException, JoseException {
        JsonWebEncryption jwe = new JsonWebEncryption();
        jwe.setCompactSerialization(jwt);
        System.out.println("Kid in JWT : " + jwe.getKeyIdHeaderValue());  
        List<JsonWebKey> jsonWebKeys = readKeySet(jwksFileName);
        // Prefer the key whose kid matches the JWT header, otherwise fall back to the first key.
        JsonWebKey jsonWebkey=jsonWebKeys.stream()
                  .filter(key -> key.getKeyId() != null && key.getKeyId().equalsIgnoreCase(jwe.getKeyIdHeaderValue()))
                  .findFirst()
                  .orElse(jsonWebKeys.isEmpty() ? null : jsonWebKeys.get(0));
        if (null == jsonWebkey) {
            System.out.println("json web key is null");
            return null;
        } else {
        	System.out.println("Using Kid to decrypt:  "+jsonWebkey.getKeyId());
            // jose4j's getKey() on an RSA key returns the public half, but decryption needs the
            // private one. Other key types, such as symmetric keys, hand over their key directly.
            if (jsonWebkey instanceof RsaJsonWebKey) {
                RsaJsonWebKey rsa = (RsaJsonWebKey) jsonWebkey;
                jwe.setKey(rsa.getPrivateKey());
            } else {
                jwe.setKey(jsonWebkey.getKey());
            }     
            
            
            // Decryption happens here. A wrong key or damaged ciphertext throws a JoseException,
            // which main catches.
            return jwe.getPlaintextString();
        }
    }

    public static void displayMainOptions(){
        System.out.println("option a: plain");
        System.out.println("option b:verify signature");
        System.out.println("option c:decryptjwt");
        System.out.println("option d:DecryptAndVerifySignature");
        System.out.println("option e:Exit");
    }
    public static void main(String[] args) {      
       Scanner scanner=null;
        try 
        {       
            scanner=new Scanner(System.in);
            System.out.print("Enter jwt token:");

            // Scanner.next() reads up to whitespace, so the token must contain no spaces. An
            // exhausted input throws, and the catch block reports it.
            String jwt=scanner.next().trim();
            displayMainOptions();
            System.out.println("Choose option:");
            String input=scanner.next().trim();
            // Only the first character of the choice is checked, so "abc" runs option a. Uppercase
            // letters fall through to "invalid option".
            switch(input.charAt(0))
            {
                case 'a':
                    
                    displayIDTokenWhenSignAlgNONE(jwt);
                    break;
                case 'b':
                    System.out.print("Enter IDP's JWKS file path:");
                    String jwksFilePath=scanner.next();
                    displayIdTokenIfSignatureMatches(jwt, jwksFilePath);
                    break;
                case 'c':
                    System.out.print("Enter the client's JWKS file path:");
                    jwksFilePath=scanner.next();
                    String idToken=getIDTokenIfDecryptionSuccessful(jwt, jwksFilePath);
                    System.out.println(idToken); 
                    break;
                // The encrypted token is expected to wrap a signed JWT. The plaintext from
                // decryption is therefore passed on as a compact JWS and checked against the IDP's
                // key set.
                case 'd':
                    System.out.print("Enter the encryption key's JWKS file path:");
                    String clientFilePath=scanner.next();
                    System.out.print("Enter OAuth Provider(IDP)'s Signing Key JWKS file path:");                    
                    String idpFilePath=scanner.next();
                    idToken=getIDTokenIfDecryptionSuccessful(jwt, clientFilePath);
                    System.out.println("decrypted jwt is :"+idToken);
                    displayIdTokenIfSignatureMatches(idToken, idpFilePath);
                    break;
                  case 'e':
                    return;
                default:
                    System.out.println("invalid option");
            }

        } 
        catch (Exception e) 
        {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }

   
  }
}
