/*
 * AES helpers in ECB mode with PKCS5 padding for byte arrays, UTF-8 strings and whole files, plus
 * a command-line entry point. getKey builds a new Encryptor, whose generator state starts from
 * fixed field values, so every call derives the same 32 key bytes. Failures surface in different
 * ways: the keyed string and byte methods throw, decryptMsg(byte[]) returns null, decrypt(String)
 * returns an empty string, and doCrypto prints the stack trace.
 */
package com.galvolor.hdc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class Encryptor {
    /**
     * Generator state, which rreset puts back.
     */
    private int m_w = 1103521321;
    private int m_z = 33071;

    /**
     * Each output v is an int that may be negative or far above 65535. v/65535*255 is cast to byte
     * by truncating to int and keeping the low 8 bits, so 65535 gives 255 (byte -1) and 131070
     * gives 510 (byte -2).
     */
    public byte[] keyBytes() {
        // These discarded outputs, here and below, advance the state. Removing either changes the
        // key, and existing ciphertext would no longer decrypt.
        get_random();
        byte[] buffer = new byte[32];
        get_random();
        for (int i = 0; i < buffer.length; i++) {
            int v = this.get_random();
            double r = 1.0 * v / ((double) 0xffff);
            buffer[i] = (byte) (r * 255);
        }
        return buffer;
    }

    /**
     * AES accepts 16, 24 or 32 bytes; any other length fails later in Cipher.init with
     * InvalidKeyException.
     */
    public static SecretKey generateKey(byte[] data) {
        SecretKey encryptKey = new SecretKeySpec(data, "AES");
        return encryptKey;
    }

    public static SecretKey generateKey(String keyStr) {
        // getBytes() uses the platform default charset, so non-ASCII keys vary by platform.
        return generateKey(keyStr.getBytes());
    }

    public static byte[] encryptBytes(byte[] bytes, SecretKey secretKey)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IllegalBlockSizeException,
            BadPaddingException {
        // ECB needs no IV, so the key alone decrypts. Padding rounds the length up to the next
        // multiple of 16: 0 bytes gives 16, and 16 gives 32.
        Cipher aesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aesCipher.init(Cipher.ENCRYPT_MODE, secretKey);
        byte[] byteCipherText = aesCipher.doFinal(bytes);
        return byteCipherText;
    }

    public static byte[] encryptMsg(String msg, SecretKey secretKey)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IllegalBlockSizeException,
            BadPaddingException {
        byte[] utf8 = msg.getBytes(StandardCharsets.UTF_8);
        return encryptBytes(utf8, secretKey);
    }

    public static byte[] decryptBytes(byte[] byteCipherText, SecretKey secretKey)
            throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException {
        Cipher decryptionCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        decryptionCipher.init(Cipher.DECRYPT_MODE, secretKey);
        byte[] bytePlainText = decryptionCipher.doFinal(byteCipherText);
        return bytePlainText;
    }

    public static String decryptMsg(byte[] byteCipherText, SecretKey secretKey)
            throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException {
        return new String(decryptBytes(byteCipherText, secretKey), StandardCharsets.UTF_8);
    }

    /**
     * Any failure, including bad padding from a wrong key, returns null.
     */
    public static String decryptMsg(byte[] byteCipherText) {
        try {
            return decryptMsg(byteCipherText, getKey());
        } catch (Exception e) {
            return null;
        }
    }

    public static void encrypt(SecretKey secretKey, File in, File out) {
        doCrypto(Cipher.ENCRYPT_MODE, secretKey, in, out);
    }

    public static void decrypt(SecretKey secretKey, File in, File out) {
        doCrypto(Cipher.DECRYPT_MODE, secretKey, in, out);
    }

    /**
     * The whole file is held in memory. out is opened only after doFinal succeeds, so a failed run
     * leaves out as it was.
     */
    private static void doCrypto(int cipherMode, SecretKey secretKey, File in, File out) {
        try {
            Cipher aesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            aesCipher.init(cipherMode, secretKey);

            FileInputStream inputStream = new FileInputStream(in);
            byte[] inputBytes = new byte[(int) in.length()];
            inputStream.read(inputBytes);

            byte[] outputBytes = aesCipher.doFinal(inputBytes);

            FileOutputStream outputStream = new FileOutputStream(out);
            outputStream.write(outputBytes);

            inputStream.close();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static SecretKey getKey() {
        // Lifts the key-length limit on JREs that read this property, so the 32-byte key works.
        Security.setProperty("crypto.policy", "unlimited");
        Encryptor e = new Encryptor();
        SecretKey key = null;
        try {
            key = generateKey(e.keyBytes());
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return key;
    }

    public static void doCrypto(int cipherMode, File in, File out) {
        SecretKey key = getKey();
        doCrypto(cipherMode, key, in, out);
    }

    /**
     * Returns an empty string when the file can't be read or decryption throws.
     */
    public static String decrypt(String path) {
        String ret = "";
        try {
            File in = new File(path);
            FileInputStream inputStream = new FileInputStream(in);
            byte[] inputBytes = new byte[(int) in.length()];
            inputStream.read(inputBytes);
            ret = Encryptor.decryptMsg(inputBytes, Encryptor.getKey());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * With three or more arguments, files are processed: -e encrypts and any other first argument
     * decrypts. So "-d in out" writes a decrypted file, while "-d in" prints the text.
     */
    public static void main(String[] args) {
        if (args.length >= 3) {
            int cmd = Cipher.DECRYPT_MODE;
            if (args[0].equals("-e")) {
                cmd = Cipher.ENCRYPT_MODE;
            }
            doCrypto(cmd, new File(args[1]), new File(args[2]));
        } else if (args.length > 1 && args[0].equals("-d")) {
            String ret = Encryptor.decrypt(args[1]);
            System.out.println(ret);
        } else {
            System.out.println("args: -e|-d input output");
        }
    }

    /**
     * Each half is multiplied on its low 16 bits plus its high 16 bits; >> keeps the sign and int
     * arithmetic wraps.
     */
    private int get_random() {
        m_z = 36969 * (m_z & 65535) + (m_z >> 16);
        m_w = 18000 * (m_w & 65535) + (m_w >> 16);
        return (m_z << 16) + m_w;  /* 32-bit result */
    }

    /**
     * The next keyBytes call then repeats the sequence from its start.
     */
    private void rreset() {
        m_w = 1103521321;
        m_z = 33071;
    }
}
