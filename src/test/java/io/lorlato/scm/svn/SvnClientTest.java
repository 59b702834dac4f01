package io.lorlato.scm.svn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lorlato.api.CancelToken;
import io.lorlato.api.ErrorCode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SvnClientTest {
    private static final CancelToken NONE = CancelToken.none();

    @TempDir
    static Path dir;
    static SvnFixture fx;

    /** r2 adds a.txt and dir/b.txt; r3 edits a.txt, copies it to c.txt and sets svn:externals ext to ^/trunk/dir. */
    @BeforeAll
    static void history() throws IOException {
        fx = new SvnFixture(dir);
        fx.write("a.txt", "one\n");
        fx.write("dir/b.txt", "b\n");
        fx.svn("add", "a.txt", "dir");
        fx.commit("r2");
        fx.write("a.txt", "two\n");
        fx.svn("copy", "a.txt", "c.txt");
        fx.svn("propset", "svn:externals", "^/trunk/dir ext", ".");
        fx.commit("r3");
    }

    @Test
    void detectTakesTheConfiguredPathFirstAndSkipsWhatDoesNotRun(@TempDir Path tmp) throws IOException {
        Path link = Files.createSymbolicLink(tmp.resolve("svn"), fx.client.executable());
        SvnClient configured = SvnClient.detect(link).orElseThrow();
        assertEquals(link, configured.executable());
        assertTrue(configured.version().matches("\\d+\\.\\d+\\.\\d+"), configured.version());
        Path notExecutable = Files.writeString(tmp.resolve("plain"), "#!/bin/sh\necho 9.9.9\n");
        Path noVersion = Files.writeString(tmp.resolve("noversion"), "#!/bin/sh\necho none\n");
        Files.setPosixFilePermissions(noVersion, PosixFilePermissions.fromString("rwxr-xr-x"));
        for (Path skipped : List.of(notExecutable, noVersion)) {
            assertNotEquals(skipped, SvnClient.detect(skipped).orElseThrow().executable());
        }
        assertEquals(List.of(Path.of("/usr/bin/svn")), SvnClient.onPath("/usr/bin::relative/bin: ", "svn"));
    }

    @Test
    void infoOfWorkingCopyAndOfUrl() throws ScmException {
        SvnClient.Info wc = fx.client.info(".", null, fx.wc, NONE);
        assertEquals(List.of("dir", fx.trunk, "^/trunk", fx.root, "3", "infinity", fx.wc.toString()),
                List.of(wc.kind(), wc.url(), wc.relativeUrl(), wc.repositoryRoot(), wc.revision(), wc.depth(),
                        wc.workingCopyRoot()));
        assertNotNull(wc.repositoryUuid());
        SvnClient.Info url = fx.client.info(fx.trunk + "/a.txt", "2", null, NONE);
        assertEquals(List.of("file", "2", wc.repositoryUuid()), List.of(url.kind(), url.revision(), url.repositoryUuid()));
        assertNull(url.depth());
        assertNull(url.workingCopyRoot());
    }

    @Test
    void statusReportsEachChangedItemAndExternalsOnlyWhenAsked() throws Exception {
        fx.svn("switch", "^/trunk/c.txt", "a.txt");
        fx.write("a.txt", "three\n");
        fx.svn("move", "c.txt", "m.txt");
        fx.svn("propset", "p", "v", "dir/b.txt");
        fx.write("u.txt", "u\n");
        fx.write("ext/b.txt", "changed\n");
        Map<String, SvnClient.StatusEntry> st = byPath(fx.client.status(fx.wc, List.of(), false, NONE));
        assertEquals(new SvnClient.StatusEntry("a.txt", "modified", "none", "3", true, false, false, null),
                st.get("a.txt"));
        assertEquals(new SvnClient.StatusEntry("m.txt", "added", "none", null, false, false, true, "c.txt"),
                st.get("m.txt"));
        assertEquals("deleted", st.get("c.txt").item());
        assertEquals(List.of("normal", "modified"), List.of(st.get("dir/b.txt").item(), st.get("dir/b.txt").props()));
        assertEquals("unversioned", st.get("u.txt").item());
        assertEquals("external", st.get("ext").item());
        assertFalse(st.containsKey("ext/b.txt"));
        assertEquals("modified", byPath(fx.client.status(fx.wc, List.of(), true, NONE)).get("ext/b.txt").item());
        assertEquals(List.of("dir/b.txt"), List.copyOf(byPath(fx.client.status(fx.wc, List.of("dir"), false, NONE)).keySet()));
    }

    @Test
    void catReadsTheFileAtRevisionAndPeg() throws ScmException {
        assertEquals("one\n", new String(fx.client.cat("a.txt", "2", null, fx.wc, NONE)));
        assertEquals("two\n", new String(fx.client.cat(fx.trunk + "/c.txt", "3", "3", null, NONE)));
        // c.txt@3 traced back to r2 is its copy source a.txt
        assertEquals("one\n", new String(fx.client.cat(fx.trunk + "/c.txt", "2", "3", null, NONE)));
    }

    @Test
    void diffSummarizeListsEachChangedPath() throws ScmException {
        Map<String, SvnClient.SummaryEntry> s = fx.client.diffSummarize(fx.trunk, "2", "3", "3", null, NONE).stream()
                .collect(Collectors.toMap(SvnClient.SummaryEntry::url, Function.identity()));
        assertEquals(Map.of(
                fx.trunk, new SvnClient.SummaryEntry(fx.trunk, "none", "modified", "dir"),
                fx.trunk + "/a.txt", new SvnClient.SummaryEntry(fx.trunk + "/a.txt", "modified", "none", "file"),
                fx.trunk + "/c.txt", new SvnClient.SummaryEntry(fx.trunk + "/c.txt", "added", "none", "file")), s);
    }

    @Test
    void logListsEntriesWithCopySourcesAndHonoursTheLimit() throws ScmException {
        List<SvnClient.LogEntry> log = fx.client.log(fx.trunk, "1:3", "3", 0, null, NONE);
        assertEquals(List.of("1", "2", "3"), log.stream().map(SvnClient.LogEntry::revision).toList());
        SvnClient.LogEntry r3 = log.get(2);
        assertEquals("r3", r3.message());
        assertNotNull(r3.author());
        assertTrue(r3.date().startsWith("20"), r3.date());
        assertTrue(r3.paths().contains(new SvnClient.LogPath("/trunk/c.txt", "A", "file", "/trunk/a.txt", "2")),
                r3.paths().toString());
        assertEquals(1, fx.client.log(fx.trunk, "1:3", "3", 1, null, NONE).size());
    }

    @Test
    void exportWritesTheRevisionTreeWithoutExternals(@TempDir Path tmp) throws Exception {
        Path out = tmp.resolve("out");
        fx.client.export(fx.trunk, "3", out, NONE);
        assertEquals("two\n", Files.readString(out.resolve("a.txt")));
        assertEquals("b\n", Files.readString(out.resolve("dir/b.txt")));
        assertTrue(Files.exists(out.resolve("c.txt")));
        assertFalse(Files.exists(out.resolve("ext")));
    }

    @Test
    void errorsAreTypedAndRedacted() {
        assertEquals(ErrorCode.NOT_FOUND,
                assertThrows(ScmException.class, () -> fx.client.info("nothere", null, fx.wc, NONE)).code());
        assertEquals(ErrorCode.NOT_FOUND, assertThrows(ScmException.class,
                () -> fx.client.cat(fx.trunk + "/nothere.txt", "3", "3", null, NONE)).code());
        assertEquals(ErrorCode.SVN_AUTH_REQUIRED,
                SvnClient.classify("svn: E160013: gone\nsvn: E170001: Authentication failed").code());
        ScmException other = SvnClient.classify(
                "svn: warning: first\nsvn: E000111: Can't connect to 'https://bob:secret@example.org/repo'");
        assertEquals(ErrorCode.SVN_ERROR, other.code());
        assertEquals("svn: E000111: Can't connect to 'https://***@example.org/repo'", other.getMessage());
        assertEquals("svn failed", SvnClient.classify("").getMessage());
    }

    private static Map<String, SvnClient.StatusEntry> byPath(List<SvnClient.StatusEntry> entries) {
        return entries.stream().collect(Collectors.toMap(SvnClient.StatusEntry::path, Function.identity(),
                (a, b) -> a, LinkedHashMap::new));
    }
}
