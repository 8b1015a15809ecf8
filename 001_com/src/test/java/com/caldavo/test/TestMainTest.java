/*
 * Runs TestMain.main with System.out redirected into a buffer, then checks the trimmed printed
 * text against one fixed string.
 */
package com.caldavo.test;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TestMainTest {

    @Test
    public void printsTheUrlEncodedValue() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            TestMain.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("v%2BtLAAVTcMBA2TtdisgSXg%3D%3D", buffer.toString().trim());
    }
}
