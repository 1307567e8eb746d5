/*
 * Robolectric tests for the util helpers: AES and Blowfish round trips with fixed passwords, the
 * three FileHelper.copyFile overloads, and parseSqlFile's splitting of a script into statements.
 * The Robolectric runner supplies android.util.Base64, which is used to encode the AES cipher
 * before it goes back into decrypt.
 */
package com.welroro.isk.milepost.distance.util;

import android.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    /**
     * TemporaryFolder gives each test a fresh folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aesRoundTripsAndHidesTheText() throws Exception {
        // "LHS 100.0" is 9 bytes, under one 16-byte AES block, while the second message is several
        // blocks long.
        for (String m : new String[]{"LHS 100.0", "Pociag LHS w kierunku zachodnim, km 229.6; 45 km/h"}) {
            byte[] cipher = AESCrypt.encrypt("haslo1234", m);
            // encrypt returns raw bytes. This check only proves they differ from the UTF-8
            // plaintext.
            assertFalse(m, Arrays.equals(m.getBytes("UTF-8"), cipher));
            // decrypt takes the cipher as Base64 text, so the bytes are encoded with the URL_SAFE
            // flag first.
            assertEquals(m, AESCrypt.decrypt("haslo1234", Base64.encodeToString(cipher, Base64.URL_SAFE)));
        }
    }

    @Test
    public void blowfishRoundTripsOnlyWithTheKey() {
        String m = "Krzyzowanie pociagow LHS";
        String cipher = Blowfish.encryptBlowfish(m, "klucz123");
        assertNotEquals(m, cipher);
        assertEquals(m, Blowfish.decryptBlowfish(cipher, "klucz123"));
        // The wrong key has to give back some string other than the message. An exception here
        // would fail the test.
        assertNotEquals(m, Blowfish.decryptBlowfish(cipher, "inny9876"));
    }

    @Test
    public void copyFileByStreamsAndPaths() throws Exception {
        // The fixed seed makes every run copy the same 5000 bytes.
        byte[] data = new byte[5000];
        new Random(7).nextBytes(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileHelper.copyFile(new ByteArrayInputStream(data), out);
        assertArrayEquals(data, out.toByteArray());

        // There are three empty temp files: the source, plus one target each for the path overload
        // and the File overload.
        File src = tmp.newFile(), byPath = tmp.newFile(), byFile = tmp.newFile();
        Files.write(src.toPath(), data);
        FileHelper.copyFile(src.getPath(), byPath.getPath());
        FileHelper.copyFile(src, byFile);
        assertArrayEquals(data, Files.readAllBytes(byPath.toPath()));
        assertArrayEquals(data, Files.readAllBytes(byFile.toPath()));
    }

    @Test
    public void parseSqlFileDropsCommentsAndSplitsStatements() throws Exception {
        String sql = "-- tabela\n"
                + "CREATE TABLE isk (_id INTEGER\n"
                + "   PRIMARY KEY, Kilometer TEXT);\n"
                + "/* komentarz\n"
                + "   na dwie linie; z srednikiem */\n"
                + "  INSERT INTO isk VALUES (1, '0.0');\n"
                + "{ klamry\n"
                + "  ; tez */ }\n"
                + "/* jedna linia */\n"
                + "\n"
                + "INSERT INTO isk VALUES (2, '0.1');\n";
        // The expected statements lose their trailing semicolon and leading spaces, and the line
        // break inside CREATE TABLE becomes one space, so "INTEGER\n   PRIMARY" turns into
        // "INTEGER PRIMARY".
        assertArrayEquals(new String[]{"CREATE TABLE isk (_id INTEGER PRIMARY KEY, Kilometer TEXT)",
                        "INSERT INTO isk VALUES (1, '0.0')", "INSERT INTO isk VALUES (2, '0.1')"},
                FileHelper.parseSqlFile(new StringReader(sql)));
    }
}
