/*
 * Loads a properties file and rewrites it so that the value of every key registered with
 * addEncryptedPropertyName is stored as ENC(ciphertext). It then reloads the file through jasypt's
 * EncryptableProperties, so getProperty returns plain text. The same password is used for writing
 * and reading. Keys are handled in lower case throughout, and the rewritten file stores every key
 * in lower case. Register names with addEncryptedPropertyName before load, and call load before
 * getProperty.
 */
package com.cyvivio.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import org.jasypt.properties.EncryptableProperties;
import org.jasypt.util.text.StrongTextEncryptor;

public class EncryptedProperties {

    private String masterPass = "<MASTER_PASSWORD>";

    private EncryptableProperties properties;
    private HashMap<String, String> encryptedProps;

    public EncryptedProperties() {
        this.encryptedProps = new HashMap<>();
    }

    public void addEncryptedPropertyName(String propName) {
        // The null value only marks the name as registered; load replaces it with the ciphertext.
        this.encryptedProps.put(propName.toLowerCase(), null);
    }

    public void load(File file) throws IOException {

        StrongTextEncryptor encryptor = new StrongTextEncryptor();
        encryptor.setPassword(masterPass);
        this.properties = new EncryptableProperties(encryptor);

        try (FileInputStream inputStream = new FileInputStream(file)) {
            this.properties.load(inputStream);
        }

        // Rewrites the file in place, then reloads it so the in-memory properties match what is
        // now on disk.
        encryptProps(file, this.properties);

        this.properties.clear();
        try (FileInputStream inputStream = new FileInputStream(file)) {
            this.properties.load(inputStream);
        }
    }

    public String getProperty(String key) {
        // Lookups succeed only because the reload in load reads the lower-cased keys the rewrite
        // stored.
        return this.properties.getProperty(key.toLowerCase());
    }

    public String getEncryptedProperty(String key) {
        return this.encryptedProps.get(key.toLowerCase());
    }

    private void encryptProps(File file, Properties props) throws IOException {
        StrongTextEncryptor textEncryptor = new StrongTextEncryptor();
        textEncryptor.setPassword(masterPass);

        Enumeration en = props.propertyNames();
        Properties prop = new Properties();

        while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            // Read through EncryptableProperties, so a value already stored as ENC(...) comes back
            // decrypted and is encrypted again here rather than wrapped twice.
            String value = props.getProperty(key);
            key = key.toLowerCase();

            if (this.encryptedProps.containsKey(key)) {
                String encryptedProp = textEncryptor.encrypt(value);
                String encryptedText = String.format("ENC(%s)", encryptedProp);
                prop.setProperty(key, encryptedText); // add encrypted to the temporal variable

                // Stored without the ENC wrapper; getEncryptedProperty returns this form.
                this.encryptedProps.put(key, encryptedProp);
            } else {
                prop.setProperty(key, value);
            }
        }

        Thread.yield();
        //Store encrypted props, accumulated in the previous cycle
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            prop.store(fileOutputStream, "");
        }

    }
}
