/*
 * Runs the host's main with a console input that sends one status command and then stop, followed
 * by a pipe that is never written or closed. After those two lines a read would block forever, so
 * the test passes only if main returns on stop alone. Standard output is captured to check the
 * command's reply.
 */
package com.velnevex.celestech;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anfitrion.Anfitrion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/** El inicio del README lee la consola del servidor y termina con {@code stop}, aunque la entrada siga abierta. */
class ConsolaTest {

    @Test
    void responderYPararConStop() throws Exception {
        System.setProperty("anfitrion.dir", Files.createTempDirectory("juego").toString());
        // Once the two scripted lines are consumed, the sequence moves on to this pipe, and a read
        // blocks instead of seeing end of input.
        PipedOutputStream abierta = new PipedOutputStream(); // nunca se cierra, como la de exec:exec
        InputStream entrada = new SequenceInputStream(
                new ByteArrayInputStream("/celestech meteorites status\nstop\n".getBytes(StandardCharsets.UTF_8)),
                new PipedInputStream(abierta));
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        PrintStream antes = System.out;
        System.setIn(entrada);
        // Autoflush is on, so each print reaches the buffer before it is read below.
        System.setOut(new PrintStream(salida, true, StandardCharsets.UTF_8));
        try {
            // The preemptive timeout runs main on another thread and aborts after 120 s, so a main
            // still waiting on input fails the test instead of hanging the run.
            assertTimeoutPreemptively(Duration.ofSeconds(120), () -> Anfitrion.main(new String[0]));
        } finally {
            // Restored in finally, so later output goes to the real console even when main throws
            // or times out.
            System.setOut(antes);
        }
        String texto = salida.toString(StandardCharsets.UTF_8);
        assertTrue(texto.contains("Inactive"), texto);
        assertTrue(Anfitrion.arrancar().servidor().isStopped());
    }
}
