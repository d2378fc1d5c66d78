/*
 * One round trip through Encryptor's command line: -e writes the encrypted form of a UTF-8 temp
 * file to a second temp file, and -d prints the decrypted text, caught by swapping System.out.
 */
package com.galvolor.hdc;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

public class EncryptorTest {
    @Test
    public void encryptThenDecryptGivesTheTextBack() throws Exception {
        File plain = File.createTempFile("plain", ".txt");
        File secret = File.createTempFile("secret", ".bin");
        Files.write(plain.toPath(), "好讀 text".getBytes("UTF-8"));
        Encryptor.main(new String[]{"-e", plain.getPath(), secret.getPath()});

        // The finally block restores System.out even if decrypting throws, so later output does
        // not land in the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            Encryptor.main(new String[]{"-d", secret.getPath()});
        } finally {
            System.setOut(out);
        }
        // trim allows for a line break or spaces around the printed text.
        assertEquals("好讀 text", printed.toString("UTF-8").trim());
    }
}
