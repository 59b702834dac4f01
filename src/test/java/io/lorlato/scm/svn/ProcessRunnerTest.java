package io.lorlato.scm.svn;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lorlato.api.CancelToken;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ForkJoinPool;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessRunnerTest {

    @Test
    void resultCarriesExitCodeCappedStdoutAndStderrWithStdinAtEndOfFile() throws IOException {
        ProcessRunner runner = new ProcessRunner(Duration.ofSeconds(30), 10, Map.of());
        ProcessRunner.Result r = runner.run(List.of("sh", "-c", "cat; printf 0123456789abc; echo oops >&2; exit 3"),
                null, CancelToken.none());
        assertEquals(3, r.exitCode());
        assertEquals("0123456789", r.stdoutText());
        assertTrue(r.truncated());
        assertEquals("oops\n", r.stderr());
        ProcessRunner.Result exact = runner.run(List.of("printf", "0123456789"), null, CancelToken.none());
        assertArrayEquals("0123456789".getBytes(), exact.stdout());
        assertFalse(exact.truncated());

        // With every thread of the shared pool busy, a child that writes more than a pipe holds still ends.
        CountDownLatch release = new CountDownLatch(1);
        for (int i = 0; i < ForkJoinPool.getCommonPoolParallelism(); i++) {
            ForkJoinPool.commonPool().execute(() -> {
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                    // released
                }
            });
        }
        try {
            ProcessRunner.Result big = new ProcessRunner(Duration.ofSeconds(5), 10, Map.of()).run(
                    List.of("sh", "-c", "head -c 200000 /dev/zero >&2; echo done"), null, CancelToken.none());
            assertEquals("done\n", big.stdoutText());
        } finally {
            release.countDown();
        }
    }

    @Test
    void timeoutAndCancellationDestroyTheProcessTree(@TempDir Path dir) throws Exception {
        ProcessRunner runner = new ProcessRunner(Duration.ofSeconds(1), 1024, Map.of());
        Path pidFile = dir.resolve("pid");
        long start = System.nanoTime();
        IOException timedOut = assertThrows(IOException.class, () -> runner.run(
                List.of("sh", "-c", "sleep 60 & echo $! > pid; wait"), dir, CancelToken.none()));
        assertTrue(timedOut.getMessage().contains("timed out"), timedOut.getMessage());
        assertTrue(System.nanoTime() - start < Duration.ofSeconds(20).toNanos());
        Thread.sleep(200);
        // A killed descendant may stay a zombie (state Z) when nothing reaps it.
        Path stat = Path.of("/proc/" + Files.readString(pidFile).trim() + "/stat");
        assertTrue(!Files.exists(stat) || Files.readString(stat).contains(") Z "), "descendant survived");

        IOException cancelled = assertThrows(IOException.class,
                () -> runner.run(List.of("sleep", "60"), null, () -> true));
        assertEquals("cancelled", cancelled.getMessage());
    }
}
