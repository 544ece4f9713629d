package com.torvevio.said.ouledhouate.app.zrikaphone;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

// The start command, run as the README runs it, with its printout read back.
public class LaunchTest {

    static String launch(String tap) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        if (tap != null) {
            System.setProperty("tap", tap);
        }
        System.setOut(new PrintStream(printed, true));
        try {
            Result result = JUnitCore.runClasses(Launch.class);
            assertTrue(String.valueOf(result.getFailures()), result.wasSuccessful());
        } finally {
            System.setOut(out);
            System.clearProperty("tap");
        }
        return printed.toString();
    }

    @Test
    public void startShowsTheDashboardsTiles() {
        String screen = launch(null);
        assertTrue(screen, screen.contains("== Dashboard_000\nZrikaphone\nAudio\n"));
    }
}
