package io.lorlato.scm.svn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lorlato.api.CancelToken;
import io.lorlato.api.ErrorCode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SvnAdapterTest {
    private static final CancelToken NONE = CancelToken.none();

    @Test
    void localChangesListEveryChangedFileWithItsBaseContent(@TempDir Path dir) throws Exception {
        SvnFixture fx = new SvnFixture(dir);
        for (String name : List.of("mod", "src", "del", "miss", "prop", "sub/s")) {
            fx.write(name + ".txt", name + "\n");
        }
        fx.svn("add", "--force", ".");
        fx.svn("propset", "svn:externals", "^/trunk/sub ext", ".");
        fx.commit("r2");
        fx.write("mod.txt", "changed\n");
        fx.svn("copy", "src.txt", "copy.txt");
        fx.svn("delete", "del.txt");
        Files.delete(fx.wc.resolve("miss.txt"));
        fx.write("new.txt", "new\n");
        fx.svn("propset", "p", "v", "prop.txt");
        SvnAdapter adapter = new SvnAdapter(fx.client);
        SvnAdapter.ChangeSet cs = adapter.localChanges(fx.wc, List.of(), p -> true, false, NONE);
        assertEquals(Map.of("mod.txt", "MODIFIED mod\n>-", "copy.txt", "ADDED src\n>-", "del.txt", "DELETED del\n>-",
                "miss.txt", "MISSING miss\n>-", "prop.txt", "PROPS_ONLY prop\n>-", "new.txt", "UNVERSIONED ->-"),
                describe(cs));
        assertEquals(List.of(fx.root, fx.trunk, "BASE", "WORKING"),
                List.of(cs.repositoryRoot(), cs.targetUrl(), cs.oldRevision(), cs.newRevision()));
        assertEquals(List.of("svn:externals root ext is not scanned by default"), cs.notes());
        assertTrue(cs.files().stream().filter(f -> f.path().equals("prop.txt")).findFirst().orElseThrow().propsChanged());

        Path shallow = dir.resolve("shallow");
        fx.svn("checkout", "--depth", "files", fx.trunk, shallow.toString());
        assertTrue(adapter.localChanges(shallow, List.of(), p -> true, false, NONE).notes()
                .contains("working copy depth is files; files outside the checked-out depth are not reviewed"));
    }

    @Test
    void fromStatusKeepsGoodReadsNotesAFailedOneAndStopsWhenCancelled(@TempDir Path root) throws Exception {
        Files.createDirectory(root.resolve("sub"));
        List<SvnClient.StatusEntry> entries = List.of(
                new SvnClient.StatusEntry("./a.txt", "modified", "none", "4", false, false, false, null),
                new SvnClient.StatusEntry("b.txt", "missing", "none", "4", true, false, false, null),
                new SvnClient.StatusEntry("n.txt", "added", "none", null, false, false, false, null),
                new SvnClient.StatusEntry("same.txt", "normal", "none", "4", false, false, false, null),
                new SvnClient.StatusEntry("sub", "modified", "none", "4", false, false, false, null),
                new SvnClient.StatusEntry("unwanted.txt", "modified", "none", "4", false, false, false, null));
        List<String> asked = new ArrayList<>();
        SvnAdapter.BaseReader reader = needed -> {
            needed.forEach(e -> asked.add(e.path()));
            return new Object[] {"A".getBytes(), new ScmException(ErrorCode.NOT_FOUND, "gone")};
        };
        SvnAdapter.ChangeSet cs = SvnAdapter.fromStatus(root, "immediates", entries,
                p -> !p.equals("unwanted.txt"), reader, NONE);
        assertEquals(List.of("./a.txt", "b.txt"), asked);
        assertEquals(Map.of("a.txt", "MODIFIED A>-", "b.txt", "MISSING ->-", "n.txt", "ADDED ->-"), describe(cs));
        assertEquals("BASE content unavailable: gone; switched path: BASE belongs to another repository location",
                cs.files().get(1).note());
        assertEquals(List.of("working copy depth is immediates; files outside the checked-out depth are not reviewed"),
                cs.notes());
        assertEquals(ErrorCode.CANCELLED, assertThrows(ScmException.class,
                () -> SvnAdapter.fromStatus(root, null, entries, p -> true, reader, () -> true)).code());
    }

    @Test
    void revisionChangesPairRenamesAndReadOldAndNewContent(@TempDir Path dir) throws Exception {
        SvnFixture fx = new SvnFixture(dir);
        fx.write("a.txt", "a\n");
        fx.write("old.txt", "old\n");
        fx.write("del.txt", "del\n");
        fx.svn("add", "a.txt", "old.txt", "del.txt");
        fx.commit("r2");
        fx.write("a.txt", "a2\n");
        fx.svn("move", "old.txt", "new%41.txt");
        fx.svn("delete", "del.txt");
        fx.write("s p+q.txt", "s\n");
        fx.svn("add", "s p+q.txt");
        fx.commit("r3");
        SvnAdapter adapter = new SvnAdapter(fx.client);
        for (String target : List.of(".", fx.trunk)) {
            SvnAdapter.ChangeSet cs = adapter.revisionChanges(fx.wc, target, "2", "3", null, p -> true, NONE);
            assertEquals(Map.of("a.txt", "MODIFIED a\n>a2\n", "new%41.txt", "MODIFIED old\n>old\n",
                    "old.txt", "DELETED old\n>-", "del.txt", "DELETED del\n>-", "s p+q.txt", "ADDED ->s\n"),
                    describe(cs), target);
            SvnAdapter.ChangedFile renamed = cs.files().stream().filter(f -> f.path().equals("new%41.txt")).findFirst()
                    .orElseThrow();
            assertEquals(List.of("/trunk/old.txt@2", "renamed or copied from /trunk/old.txt@2"),
                    Arrays.asList(renamed.copiedFrom(), renamed.note()));
            assertEquals(List.of(fx.trunk, "2", "3"), List.of(cs.targetUrl(), cs.oldRevision(), cs.newRevision()));
            assertEquals(List.of(), cs.notes());
        }
        SvnAdapter.ChangeSet head = adapter.revisionChanges(fx.wc, ".", "2", "HEAD", null, p -> true, NONE);
        assertEquals(List.of("symbolic revisions: copy history not collected"), head.notes());
        assertEquals("ADDED ->old\n", describe(head).get("new%41.txt"));
        SvnAdapter.ChangeSet outside = adapter.revisionChanges(fx.wc, fx.root, "2", "3", null, p -> true, NONE);
        assertEquals(List.of("target URL is outside the project working copy; paths are reported relative to the target"),
                outside.notes());
        assertEquals("MODIFIED a\n>a2\n", describe(outside).get("trunk/a.txt"));
    }

    @Test
    void binaryContentAndJavaSourcesAreTold() {
        byte[] text = new byte[8193];
        Arrays.fill(text, (byte) 'a');
        text[8192] = 0;
        assertFalse(SvnAdapter.looksBinary(text));
        text[8191] = 0;
        assertTrue(SvnAdapter.looksBinary(text));
        assertFalse(SvnAdapter.looksBinary(null));
        assertTrue(SvnAdapter.isJava("src/Main.JAVA"));
        assertFalse(SvnAdapter.isJava("Main.java.txt"));
    }

    /** Path to "KIND old>new", with "-" for absent content. */
    private static Map<String, String> describe(SvnAdapter.ChangeSet cs) {
        return cs.files().stream().collect(Collectors.toMap(SvnAdapter.ChangedFile::path,
                f -> f.kind() + " " + text(f.baseContent()) + ">" + text(f.newContent())));
    }

    private static String text(byte[] content) {
        return content == null ? "-" : new String(content);
    }
}
