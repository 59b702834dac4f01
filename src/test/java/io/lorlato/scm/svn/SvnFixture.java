package io.lorlato.scm.svn;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.lorlato.api.CancelToken;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A {@code file://} repository made with svnadmin in a temporary folder, with a checkout of its trunk. */
final class SvnFixture {
    final SvnClient client = SvnClient.detect(null).orElseThrow(() -> new AssertionError("no svn client found"));
    final String root;
    final String trunk;
    final Path wc;
    private final ProcessRunner runner = new ProcessRunner(Duration.ofSeconds(60), 1 << 20, SvnClient.environment());

    SvnFixture(Path dir) throws IOException {
        run(dir, "svnadmin", "create", "repo");
        root = "file://" + dir.resolve("repo");
        trunk = root + "/trunk";
        run(dir, client.executable().toString(), "mkdir", "-m", "r1", trunk);
        wc = dir.resolve("wc");
        run(dir, client.executable().toString(), "checkout", trunk, wc.toString());
    }

    /** Runs svn in the working copy; it must succeed. */
    String svn(String... args) throws IOException {
        List<String> cmd = new ArrayList<>(List.of(client.executable().toString()));
        cmd.addAll(List.of(args));
        return run(wc, cmd.toArray(String[]::new));
    }

    void write(String rel, String text) throws IOException {
        Files.createDirectories(wc.resolve(rel).getParent());
        Files.writeString(wc.resolve(rel), text);
    }

    /** Commits everything scheduled and updates, so the working copy is at the new revision. */
    void commit(String message) throws IOException {
        svn("commit", "-m", message);
        svn("update");
    }

    private String run(Path cwd, String... cmd) throws IOException {
        ProcessRunner.Result r = runner.run(List.of(cmd), cwd, CancelToken.none());
        assertEquals(0, r.exitCode(), () -> String.join(" ", cmd) + ": " + r.stderr());
        return r.stdoutText();
    }
}
