/*
 * Turns Subversion data fetched through the held SvnClient into ChangeSet records whose
 * ChangedFile entries carry old and new content. For the working copy, localChanges reads root
 * info and status, then fromStatus classifies each entry with kindOf, filters it, and asks a
 * BaseReader for BASE bytes only where a BASE version exists; baseContents is that reader, running
 * svn cat on up to CAT_PARALLELISM threads. For two revisions, revisionChanges resolves the target
 * URL and its project-relative prefix, collects copy sources from the log with copySources, walks
 * the diff summary, and reads content through svn cat and catOrNull. normalize, decode and
 * encodePath keep paths comparable across status output, URLs and repository paths.
 */
package io.lorlato.scm.svn;

import io.lorlato.api.CancelToken;
import io.lorlato.api.ErrorCode;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.IntConsumer;
import java.util.function.Predicate;
import java.util.stream.IntStream;

/**
 * SVN-specific change collection built on top of {@link SvnClient}: the split
 * of working-copy status into reviewable entries, BASE content retrieval through
 * bounded parallel {@code svn cat}, and repository diffs between two revisions
 * with {@code @PEG} content pairs.
 */
public final class SvnAdapter {

    /** Change categories reported to the service layer. */
    public enum ChangeKind {
        /**
         * kindOf produces these from status items; revisionChanges only ever produces ADDED,
         * DELETED, REPLACED, PROPS_ONLY and MODIFIED.
         */
        MODIFIED, ADDED, DELETED, REPLACED, CONFLICTED, PROPS_ONLY,
        MISSING, OBSTRUCTED, EXTERNAL, UNVERSIONED, INCOMPLETE
    }

    /**
     * fromStatus always leaves newContent and newRevision null; revisionChanges leaves newContent
     * null only for deletions. baseContent is null when no BASE was read or the read failed, and
     * note then says why.
     */
    public record ChangedFile(String path, ChangeKind kind, byte[] baseContent,
            String baseRevision, byte[] newContent, String newRevision,
            String copiedFrom, boolean switched, boolean treeConflict,
            boolean propsChanged, String note) {
    }

    /**
     * fromStatus returns null repository fields; localChanges fills them from the root info.
     */
    public record ChangeSet(String repositoryRoot, String repositoryUuid,
            String targetUrl, String oldRevision, String newRevision,
            List<ChangedFile> files, List<String> notes) {
    }

    /**
     * Reads BASE contents for the given status entries. Entries are paired with
     * the result positionally; an individual read failure is returned as the
     * {@link ScmException} instead of the bytes so one bad file does not spoil
     * the batch.
     */
    public interface BaseReader {
        /**
         * The array must have one element per entry in the same order, because fromStatus consumes
         * it with a running index. Elements that are neither byte[] nor ScmException give null
         * content and no note.
         */
        Object[] read(List<SvnClient.StatusEntry> entries)
                throws ScmException;
    }

    private final SvnClient svn;

    public SvnAdapter(SvnClient svn) {
        this.svn = svn;
    }

    public SvnClient client() {
        return svn;
    }

    /**
     * Collects the local working-copy changes, with BASE content for every changed
     * file that has a BASE version (including copied additions).
     */
    public ChangeSet localChanges(Path projectRoot, List<String> scope, Predicate<String> fileWanted,
            boolean includeExternals, CancelToken cancel) throws ScmException {
        // The path "." resolves against projectRoot; this info supplies the depth and the
        // repository fields of the result.
        SvnClient.Info rootInfo = svn.info(".", null, projectRoot, cancel);
        List<SvnClient.StatusEntry> entries = svn.status(projectRoot, scope, includeExternals, cancel);
        // The lambda binds projectRoot and cancel into a BaseReader, so the static fromStatus
        // reaches svn cat only through this instance.
        ChangeSet cs = fromStatus(projectRoot, rootInfo.depth(), entries, fileWanted,
                needed -> baseContents(needed, projectRoot, cancel), cancel);
        // Rebuilt because fromStatus leaves repository root, UUID and URL null.
        return new ChangeSet(rootInfo.repositoryRoot(), rootInfo.repositoryUuid(), rootInfo.url(),
                "BASE", "WORKING", cs.files(), cs.notes());
    }

    /**
     * Turns status entries into changed files: skips unchanged entries, directories
     * and unwanted paths, notes externals and partial depth, and reads BASE content
     * through the given reader only for files that existed in BASE.
     */
    public static ChangeSet fromStatus(Path projectRoot, String depth,
            List<SvnClient.StatusEntry> entries, Predicate<String> fileWanted, BaseReader baseReader,
            CancelToken cancel) throws ScmException {
        List<ChangedFile> out = new ArrayList<>();
        List<String> notes = new ArrayList<>();
        // A null depth adds no note; any other value, such as "immediates", does.
        if (depth != null && !depth.equals("infinity")) {
            notes.add("working copy depth is " + depth
                    + "; files outside the checked-out depth are not reviewed");
        }
        // Accepted entries are held until filtering is finished so all BASE reads go to the reader
        // as a single batch.
        record Changed(SvnClient.StatusEntry e, String rel, ChangeKind kind, boolean needBase) {}
        List<Changed> changed = new ArrayList<>();
        for (SvnClient.StatusEntry e : entries) {
            if (cancel.shouldStop()) throw new ScmException(ErrorCode.CANCELLED, "cancelled");
            String rel = normalize(e.path());
            ChangeKind kind = kindOf(e);
            // null from kindOf means the entry is unchanged.
            if (kind == null) continue;
            if (kind == ChangeKind.EXTERNAL) {
                // Nested roots are not scanned by default.
                notes.add("svn:externals root " + rel + " is not scanned by default");
                continue;
            }
            Path abs = projectRoot.resolve(rel);
            // The test looks at the disk, so a path absent from disk is not treated as a
            // directory.
            if (Files.isDirectory(abs)) continue;
            if (!fileWanted.test(rel)) continue;
            // Plain additions, unversioned, obstructed and incomplete entries get no BASE read; an
            // addition with history has one from its copy source.
            boolean needBase = kind == ChangeKind.MODIFIED || kind == ChangeKind.CONFLICTED
                    || kind == ChangeKind.PROPS_ONLY || kind == ChangeKind.DELETED
                    || kind == ChangeKind.MISSING || kind == ChangeKind.REPLACED
                    || (kind == ChangeKind.ADDED && e.copied());
            changed.add(new Changed(e, rel, kind, needBase));
        }
        List<SvnClient.StatusEntry> needed = new ArrayList<>();
        changed.stream().filter(Changed::needBase).forEach(c -> needed.add(c.e()));
        // An empty list never calls the reader.
        Object[] bases = needed.isEmpty() ? new Object[0] : baseReader.read(needed);
        // needed and changed share an order, so bi pairs results correctly: for changed [A no
        // base, B, C], bases[0] goes to B, bases[1] to C, and A gets null.
        int bi = 0;
        for (Changed c : changed) {
            SvnClient.StatusEntry e = c.e();
            Object read = c.needBase() ? bases[bi++] : null;
            byte[] content = read instanceof byte[] b ? b : null;
            String note = read instanceof ScmException ex ? "BASE content unavailable: " + ex.getMessage() : null;
            if (e.switched()) {
                // Notes are joined with "; ", e.g. "BASE content unavailable: ...; switched path:
                // ...".
                note = (note == null ? "" : note + "; ") + "switched path: BASE belongs to another repository location";
            }
            // propsChanged is true unless props is null, "none" or "normal".
            out.add(new ChangedFile(c.rel(), c.kind(), content, e.revision(), null, null,
                    e.movedFrom(), e.switched(), e.treeConflicted(),
                    e.props() != null && !e.props().equals("none") && !e.props().equals("normal"), note));
        }
        return new ChangeSet(null, null, null, "BASE", "WORKING", out, notes);
    }

    private Object[] baseContents(List<SvnClient.StatusEntry> entries, Path projectRoot,
            CancelToken cancel) throws ScmException {
        // Each slot is written by exactly one index, so threads never share a slot.
        Object[] out = new Object[entries.size()];
        // Per-file failures are stored instead of thrown so one unreadable file leaves the rest of
        // the batch intact.
        IntConsumer read = i -> {
            try {
                out[i] = svn.cat(entries.get(i).path().replace('\\', '/'),
                        "BASE", null, projectRoot, cancel);
            } catch (ScmException e) {
                out[i] = e;
            }
        };
        // Zero or one entry runs on the calling thread without a pool.
        if (entries.size() <= 1) {
            IntStream.range(0, entries.size()).forEach(read);
        } else {
            // Thread count is min(4, n): 10 entries use 4 threads, 2 entries use 2. Daemon threads
            // do not keep the JVM alive.
            ExecutorService pool = Executors.newFixedThreadPool(Math.min(CAT_PARALLELISM, entries.size()),
                    r -> { Thread t = new Thread(r, "lorlato-svn-cat"); t.setDaemon(true); return t; });
            try {
                List<Future<?>> running = new ArrayList<>();
                for (int i = 0; i < entries.size(); i++) {
                    int index = i;
                    running.add(pool.submit(() -> read.accept(index)));
                }
                // Waiting on every future means all slots are filled before return; read catches
                // ScmException, so ExecutionException comes only from other exceptions.
                for (Future<?> f : running) f.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new ScmException(ErrorCode.CANCELLED, "cancelled");
            } catch (ExecutionException e) {
                throw new ScmException(ErrorCode.SVN_ERROR, "svn cat: " + e.getCause());
            } finally {
                // In finally, so tasks still running after an interrupted or failed wait are
                // interrupted too.
                pool.shutdownNow();
            }
        }
        // Cancellation in any slot fails the whole batch, while other per-file errors stay in
        // their slots.
        for (Object o : out) {
            if (o instanceof ScmException ex && ex.code() == ErrorCode.CANCELLED) throw ex;
        }
        return out;
    }

    /**
     * Upper bound on concurrent svn cat calls in baseContents.
     */
    static final int CAT_PARALLELISM = 4;

    /** Maps one status item to a reportable change kind, or {@code null} when unchanged. */
    static ChangeKind kindOf(SvnClient.StatusEntry e) {
        // A tree conflict wins over the item, e.g. a deleted item with a tree conflict reports
        // CONFLICTED.
        if (e.treeConflicted()) return ChangeKind.CONFLICTED;
        // A null item becomes "" and falls to default, giving null.
        String item = e.item() == null ? "" : e.item();
        return switch (item) {
            // "merged" is reported the same as a local modification.
            case "modified", "merged" -> ChangeKind.MODIFIED;
            case "added" -> ChangeKind.ADDED;
            case "deleted" -> ChangeKind.DELETED;
            case "replaced" -> ChangeKind.REPLACED;
            case "conflicted" -> ChangeKind.CONFLICTED;
            case "missing" -> ChangeKind.MISSING;
            case "obstructed" -> ChangeKind.OBSTRUCTED;
            case "external" -> ChangeKind.EXTERNAL;
            case "unversioned" -> ChangeKind.UNVERSIONED;
            case "incomplete" -> ChangeKind.INCOMPLETE;
            // Unchanged text counts only when props are modified or conflicted; otherwise the
            // entry is skipped.
            case "normal", "none" -> e.props() != null
                    && (e.props().equals("modified") || e.props().equals("conflicted"))
                    ? ChangeKind.PROPS_ONLY : null;
            default -> null;
        };
    }

    /**
     * Collects a repository diff between two revisions. Copies and renames are
     * paired using {@code copyfrom} metadata from {@code svn log} with
     * {@code @PEG} content. Old content is read at the old revision, first with
     * the peg revision and then pegged at the old revision itself; files without
     * an ancestor are reported as additions.
     */
    public ChangeSet revisionChanges(Path projectRoot, String target, String fromRevision,
            String toRevision, String atRevision, Predicate<String> fileWanted,
            CancelToken cancel) throws ScmException {
        // A null or blank atRevision pegs every lookup at toRevision.
        String peg = atRevision == null || atRevision.isBlank() ? toRevision : atRevision;
        boolean targetIsUrl = target.matches("(?i)^[a-z][a-z0-9+.-]*://.*");
        // A working-copy target resolves against projectRoot; a URL target is looked up with no
        // directory.
        SvnClient.Info targetInfo = svn.info(target, peg, targetIsUrl ? null : projectRoot, cancel);
        String targetUrl = targetInfo.url();
        String targetRel;
        if (targetIsUrl) {
            String projectUrl = null;
            try {
                projectUrl = svn.info(".", null, projectRoot, cancel).url();
            } catch (ScmException ignored) {
                // no project URL: paths are reported relative to the target only
            }
            // With project URL ".../trunk", target ".../trunk/src" gives "src", ".../trunk" gives
            // "", and ".../trunk2" gives null because of the "/" in the prefix test.
            targetRel = projectUrl != null && targetUrl.startsWith(projectUrl + "/")
                    ? targetUrl.substring(projectUrl.length() + 1)
                    : projectUrl != null && targetUrl.equals(projectUrl) ? "" : null;
        } else {
            // Both "." and "./" become "", since normalize strips "./".
            targetRel = normalize(target).equals(".") ? "" : normalize(target);
        }
        List<String> notes = new ArrayList<>();
        if (targetRel == null) {
            notes.add("target URL is outside the project working copy; paths are reported relative to the target");
            targetRel = "";
        }
        // Keys are decoded full URLs, matched against each summary URL below.
        Map<String, String> copiedFrom = copySources(targetUrl, fromRevision, toRevision, peg, cancel, notes);
        List<SvnClient.SummaryEntry> summary = svn.diffSummarize(targetUrl, fromRevision, toRevision, peg, null, cancel);
        List<ChangedFile> out = new ArrayList<>();
        for (SvnClient.SummaryEntry s : summary) {
            if (cancel.shouldStop()) throw new ScmException(ErrorCode.CANCELLED, "cancelled");
            if (!"file".equals(s.kind())) continue; // folders and unknown kinds are not reviewed
            // "" when the changed URL is the target itself, the remainder when it lies under the
            // target, null otherwise.
            String suffix = s.url().equals(targetUrl) ? "" : s.url().startsWith(targetUrl + "/")
                    ? s.url().substring(targetUrl.length() + 1) : null;
            if (suffix == null) {
                // The URL goes through SvnClient.redact before it is kept in notes.
                notes.add("changed path outside target ignored: " + SvnClient.redact(s.url()));
                continue;
            }
            // With targetRel "src" and suffix "a%20b.txt", rel is "src/a b.txt"; an empty suffix
            // reuses targetRel.
            String rel = suffix.isEmpty() ? targetRel
                    : (targetRel.isEmpty() ? decode(suffix) : targetRel + "/" + decode(suffix));
            if (!fileWanted.test(rel)) continue;
            // "none" marks a properties-only change; "modified" and any other item become
            // MODIFIED.
            ChangeKind kind = switch (s.item() == null ? "" : s.item()) {
                case "added" -> ChangeKind.ADDED;
                case "deleted" -> ChangeKind.DELETED;
                case "replaced" -> ChangeKind.REPLACED;
                case "none" -> ChangeKind.PROPS_ONLY;
                default -> ChangeKind.MODIFIED;
            };
            byte[] oldContent = null;
            byte[] newContent = null;
            String note = null;
            String copySource = copiedFrom.get(decode(s.url()));
            if (kind == ChangeKind.DELETED) {
                // A deleted file is read pegged at fromRevision, where it still exists.
                oldContent = catOrNull(s.url(), fromRevision, fromRevision, cancel);
            } else if (kind == ChangeKind.ADDED && copySource != null) {
                int at = copySource.lastIndexOf('@');
                oldContent = catOrNull(targetInfo.repositoryRoot() + encodePath(copySource.substring(0, at)),
                        copySource.substring(at + 1), copySource.substring(at + 1), cancel);
                // An unreadable copy source leaves the file ADDED with no note, though copySource
                // is still recorded.
                if (oldContent != null) {
                    kind = ChangeKind.MODIFIED;
                    note = "renamed or copied from " + copySource;
                }
            } else if (kind != ChangeKind.ADDED) {
                // The peg revision is tried first, then fromRevision as its own peg; only
                // NOT_FOUND from both turns the file into an addition.
                oldContent = catOrNull(s.url(), fromRevision, peg, cancel);
                if (oldContent == null) oldContent = catOrNull(s.url(), fromRevision, fromRevision, cancel);
                if (oldContent == null) {
                    kind = ChangeKind.ADDED;
                    note = "no ancestor at r" + fromRevision;
                }
            }
            if (kind != ChangeKind.DELETED) {
                // Unlike old content, a failure here propagates and ends the whole diff.
                newContent = svn.cat(s.url(), toRevision, peg, null, cancel);
            }
            out.add(new ChangedFile(rel, kind, oldContent, fromRevision, newContent, toRevision,
                    copySource, false, false,
                    s.props() != null && !s.props().equals("none"), note));
        }
        // The reported target URL is redacted; the per-file URLs were only used for reads.
        return new ChangeSet(targetInfo.repositoryRoot(), targetInfo.repositoryUuid(),
                SvnClient.redact(targetUrl), fromRevision, toRevision, out, notes);
    }

    /** Returns decoded new-path URL to old-path@revision pairs. */
    private Map<String, String> copySources(String targetUrl, String fromRevision, String toRevision,
            String peg, CancelToken cancel, List<String> notes) {
        // An empty map just means no copy pairing.
        Map<String, String> out = new HashMap<>();
        try {
            // Copies made in fromRevision are already part of the old state, so the log starts one
            // later: 100 to 105 reads 101:105, and 105 to 100 gives an empty map.
            int low = Integer.parseInt(fromRevision) + 1;
            int high = Integer.parseInt(toRevision);
            if (low > high) return out;
            // The repository root turns the log's root-relative paths into full URLs matching the
            // summary URLs.
            SvnClient.Info info = svn.info(targetUrl, peg, null, cancel);
            String root = info.repositoryRoot();
            for (SvnClient.LogEntry e : svn.log(targetUrl, low + ":" + high, peg, 0, null, cancel)) {
                for (SvnClient.LogPath p : e.paths()) {
                    if (p.copyFromPath() != null) {
                        // A path copied more than once keeps whichever entry is put last.
                        out.put(decode(root) + p.path(), p.copyFromPath() + "@" + p.copyFromRevision());
                    }
                }
            }
        } catch (NumberFormatException e) {
            // A symbolic revision such as HEAD fails parseInt, so no pairing is attempted.
            notes.add("symbolic revisions: copy history not collected");
        } catch (ScmException e) {
            notes.add("copy history unavailable: " + e.getMessage());
        }
        return out;
    }

    /** Normalizes a relative path: forward slashes, leading {@code ./} removed, NFC form. */
    static String normalize(String path) {
        // ".\\src\\A.java" becomes "src/A.java"; NFC makes composed and decomposed accents compare
        // equal.
        String p = path.replace('\\', '/');
        while (p.startsWith("./")) p = p.substring(2);
        return Normalizer.normalize(p, Normalizer.Form.NFC);
    }

    private byte[] catOrNull(String url, String revision, String peg, CancelToken cancel)
            throws ScmException {
        try {
            return svn.cat(url, revision, peg, null, cancel);
        } catch (ScmException e) {
            // Only NOT_FOUND becomes null; any other error, cancellation included, propagates.
            if (e.code() == ErrorCode.NOT_FOUND) return null;
            throw e;
        }
    }

    private static String encodePath(String repoPath) {
        StringBuilder sb = new StringBuilder();
        // Limit -1 keeps empty segments, including the leading one of an absolute path.
        for (String seg : repoPath.split("/", -1)) {
            // For "/trunk/a b" the builder reaches "//trunk/a%20b", because the empty first
            // segment and then "trunk" both add a slash.
            if (sb.length() > 0 || repoPath.startsWith("/")) sb.append('/');
            // URLEncoder writes a space as "+", so it is swapped for "%20"; a literal "+" is
            // already "%2B".
            sb.append(URLEncoder.encode(seg, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        String out = sb.toString();
        // Drops the doubled slash from the example above, giving "/trunk/a%20b".
        return out.startsWith("//") ? out.substring(1) : out;
    }

    private static String decode(String urlPath) {
        // Protects literal "+", which URLDecoder would turn into a space: "a+b%20c" becomes "a+b
        // c".
        return URLDecoder.decode(urlPath.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** Heuristic binary detection: a NUL byte in the first 8 KiB. */
    public static boolean looksBinary(byte[] content) {
        // Missing content counts as text.
        if (content == null) return false;
        // Only the first 8192 bytes are scanned; a NUL beyond them is not seen.
        int n = Math.min(content.length, 8192);
        for (int i = 0; i < n; i++) {
            if (content[i] == 0) return true;
        }
        return false;
    }

    public static boolean isJava(String path) {
        // Case-insensitive, so "Foo.JAVA" matches.
        return path.toLowerCase(Locale.ROOT).endsWith(".java");
    }
}
