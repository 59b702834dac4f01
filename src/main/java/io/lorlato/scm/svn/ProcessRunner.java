package io.lorlato.scm.svn;

import io.lorlato.api.CancelToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs child processes with an argument list, a null stdin, bounded output,
 * and a wall-clock timeout. Cancellation or timeout destroys the whole process tree.
 */
public final class ProcessRunner {

    /**
     * stdout is at most maxStdoutBytes long; truncated records whether the process wrote more than
     * that.
     */
    public record Result(int exitCode, byte[] stdout, String stderr, boolean truncated) {
        public String stdoutText() {
            return new String(stdout, StandardCharsets.UTF_8);
        }
    }

    // Each drain gets a daemon thread of its own. A drain queued behind busy threads of a shared pool
    // would leave the child blocked on a full pipe until the timeout.
    private static final Executor DRAIN_THREADS = task -> {
        Thread t = new Thread(task, "process-drain");
        t.setDaemon(true);
        t.start();
    };

    private final Duration timeout;
    private final int maxStdoutBytes;
    private final Map<String, String> environment;

    public ProcessRunner(Duration timeout, int maxStdoutBytes, Map<String, String> environment) {
        this.timeout = timeout;
        this.maxStdoutBytes = maxStdoutBytes;
        this.environment = Map.copyOf(environment);
    }

    /**
     * @param command executable plus argv-style arguments
     * @param workingDirectory working directory, or {@code null} to inherit the current one
     * @param cancel observed while waiting; when set, the process tree is destroyed
     */
    public Result run(List<String> command, Path workingDirectory, CancelToken cancel) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(command);
        if (workingDirectory != null) {
            pb.directory(workingDirectory.toFile());
        }
        pb.environment().putAll(environment);
        // A command that prompts for input reads end of file at once instead of waiting until the
        // timeout.
        pb.redirectInput(ProcessBuilder.Redirect.from(nullDevice()));
        Process p = pb.start();
        // Both streams are drained while waiting, because a child that fills an unread pipe would
        // block and only end at the deadline.
        CompletableFuture<byte[]> out = CompletableFuture.supplyAsync(
                () -> drain(p.getInputStream(), maxStdoutBytes), DRAIN_THREADS);
        CompletableFuture<byte[]> err = CompletableFuture.supplyAsync(
                () -> drain(p.getErrorStream(), 64 * 1024), DRAIN_THREADS);
        long deadline = System.nanoTime() + timeout.toNanos();
        try {
            while (!p.waitFor(50, TimeUnit.MILLISECONDS)) {
                if (cancel.shouldStop() || System.nanoTime() > deadline) {
                    // Descendants are killed first, since once the parent is gone its children may
                    // no longer be listed as its descendants.
                    p.descendants().forEach(ProcessHandle::destroyForcibly);
                    p.destroyForcibly();
                    throw new IOException(cancel.shouldStop() ? "cancelled" : "command timed out after "
                            + timeout.toSeconds() + " s");
                }
            }
            // These waits are bounded because a surviving descendant that holds a pipe open would
            // otherwise keep a reader busy forever.
            byte[] stdout = out.get(10, TimeUnit.SECONDS);
            byte[] stderr = err.get(10, TimeUnit.SECONDS);
            // drain keeps at most limit + 1 bytes. With limit 100, having 101 bytes means more was
            // written, and the copy cuts it back to 100.
            boolean truncated = stdout.length > maxStdoutBytes;
            if (truncated) {
                stdout = Arrays.copyOf(stdout, maxStdoutBytes);
            }
            return new Result(p.exitValue(), stdout, new String(stderr, StandardCharsets.UTF_8), truncated);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            p.destroyForcibly();
            throw new IOException("interrupted");
        } catch (ExecutionException | TimeoutException e) {
            p.destroyForcibly();
            throw new IOException("cannot read command output: " + e.getMessage());
        }
    }

    private static byte[] drain(InputStream in, int limit) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        try (in) {
            int n;
            // Reading continues past the limit and discards the rest, so the child never blocks on
            // a full pipe.
            while ((n = in.read(chunk)) >= 0) {
                int room = limit + 1 - buf.size(); // +1 detects truncation
                if (room > 0) {
                    buf.write(chunk, 0, Math.min(n, room));
                }
            }
        } catch (IOException ignored) {
            // partial output on a killed process
        }
        return buf.toByteArray();
    }

    private static File nullDevice() {
        return new File(System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")
                ? "NUL" : "/dev/null");
    }
}
