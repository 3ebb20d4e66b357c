/*
 * Captures System.out in a byte buffer while App.main runs and checks that the trimmed output is
 * Hello World!.
 */
package ru.landaro.vkid_spring_security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * Тест точки входа.
 */
class AppTest {

    @Test
    void mainPrintsHelloWorld() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            App.main(new String[0]);
        } finally {
            // Restored in finally, so a throwing main cannot leave later tests printing into the
            // buffer.
            System.setOut(out);
        }
        assertEquals("Hello World!", printed.toString().trim());
    }
}
