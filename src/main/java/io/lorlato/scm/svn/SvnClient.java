/*
 * Finds a working svn binary and wraps a few svn subcommands as typed Java calls. The constructor
 * is private, so detect is the only way to get a client: it probes candidates with `--version
 * --quiet` and keeps the first that answers. Every later command goes through exec, which adds the
 * forced flags, the `--` separator and the peg-qualified targets, then runs them on the one
 * ProcessRunner built with environment(). A non-zero exit becomes a typed error via classify and
 * redact. info, status, diffSummarize and log parse stdout as XML into the nested records, cat
 * returns raw bytes and export returns nothing.
 */
package io.lorlato.scm.svn;

import io.lorlato.api.CancelToken;
import io.lorlato.api.ErrorCode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Argument-vector-only Subversion command construction and XML interpretation. Targets are peg-revision-qualified
 * (`TARGET@REV`) and passed after `--` so they cannot be read as options; the environment sets `LC_MESSAGES=C`
 * (English errors) plus a UTF-8 locale, `--non-interactive` is forced so SVN can never prompt, and URL credentials
 * are redacted from errors. */
public final class SvnClient {
    /**
     * Finds the first three dot-separated digit groups, and m.group() keeps the whole match, so
     * output "1.14.2" yields version "1.14.2".
     */
    private static final Pattern VERSION = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");
    private static final Pattern USERINFO = Pattern.compile("(?i)([a-z][a-z0-9+.-]*://)[^/@\\s]+@");

    public record Info(String path, String kind, String url, String relativeUrl, String repositoryRoot,
                       String repositoryUuid, String revision, String depth, String workingCopyRoot) {}

    /**
     * Each boolean is true only when its attribute text is exactly "true"; an absent attribute
     * gives false.
     */
    public record StatusEntry(String path, String item, String props, String revision, boolean switched,
                              boolean treeConflicted, boolean copied, String movedFrom) {}

    public record SummaryEntry(String url, String item, String props, String kind) {}

    public record LogPath(String path, String action, String kind, String copyFromPath, String copyFromRevision) {}

    /**
     * paths is an empty list, not null, when the log entry carries no paths element.
     */
    public record LogEntry(String revision, String author, String date, String message, List<LogPath> paths) {}

    private final Path executable;
    private final String version;
    private final ProcessRunner runner;

    private SvnClient(Path executable, String version, ProcessRunner runner) {
        this.executable = executable;
        this.version = version;
        this.runner = runner;
    }

    public static Optional<SvnClient> detect(Path configured) {
        // Candidates are tried in order: explicit path, LORLATO_SVN, PATH entries, then
        // fixed Unix locations. The first executable regular file that exits 0 and prints an x.y.z
        // version wins.
        List<Path> candidates = new ArrayList<>();
        // An explicitly configured path is tried first, but it must still pass the regular-file,
        // executable and version checks below.
        if (configured != null) {
            candidates.add(configured);
        }
        String env = System.getenv("LORLATO_SVN");
        if (env != null && !env.isBlank()) {
            candidates.add(Path.of(env));
        }
        // On Windows the PATH search looks for svn.exe and the fixed Unix locations are skipped.
        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
        candidates.addAll(onPath(System.getenv("PATH"), windows ? "svn.exe" : "svn"));
        if (!windows) {
            candidates.add(Path.of("/opt/homebrew/bin/svn"));
            candidates.add(Path.of("/usr/local/bin/svn"));
            candidates.add(Path.of("/usr/bin/svn"));
        }
        // One runner serves both the version probes and the returned client, so later commands run
        // with the same limits and environment the probe used.
        ProcessRunner runner = new ProcessRunner(Duration.ofSeconds(120), 64 * 1024 * 1024, environment());
        for (Path c : candidates) {
            if (!Files.isRegularFile(c) || !Files.isExecutable(c)) {
                continue;
            }
            try {
                ProcessRunner.Result r = runner.run(List.of(c.toString(), "--version", "--quiet"), null,
                        CancelToken.none());
                Matcher m = VERSION.matcher(r.stdoutText());
                // Exit code 0 and a version match are both required; a binary that runs but prints
                // no x.y.z version falls through to the next candidate.
                if (r.exitCode() == 0 && m.find()) {
                    return Optional.of(new SvnClient(c, m.group(), runner));
                }
            } catch (IOException ignored) {
                // try the next candidate
            }
        }
        return Optional.empty();
    }

    /**
     * Splits PATH on the platform separator and keeps only non-blank absolute entries, so on Unix
     * "/usr/bin::bin" yields just "/usr/bin/svn". A null PATH gives an empty list.
     */
    static List<Path> onPath(String pathVar, String exe) {
        List<Path> out = new ArrayList<>();
        if (pathVar == null) {
            return out;
        }
        for (String dir : pathVar.split(File.pathSeparator)) {
            try {
                Path d = Path.of(dir);
                if (!dir.isBlank() && d.isAbsolute()) {
                    out.add(d.resolve(exe));
                }
            } catch (InvalidPathException ignored) {
                // skip malformed PATH entries
            }
        }
        return out;
    }

    /**
     * Returns only the variables to set for svn, and LC_MESSAGES is always "C". With no LC_ALL,
     * LC_CTYPE or LANG set, Linux adds LC_CTYPE=C.UTF-8 and macOS adds en_US.UTF-8, while Windows
     * gets nothing more.
     */
    static Map<String, String> environment() {
        Map<String, String> env = new HashMap<>();
        env.put("LC_MESSAGES", "C");
        boolean hasLocale = System.getenv("LC_ALL") != null || System.getenv("LC_CTYPE") != null
                || System.getenv("LANG") != null;
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (!hasLocale && !os.startsWith("windows")) {
            env.put("LC_CTYPE", os.contains("mac") ? "en_US.UTF-8" : "C.UTF-8");
        }
        if (System.getenv("LC_ALL") != null) {
            // clear LC_ALL so LC_MESSAGES=C applies, and carry its value over as LC_CTYPE
            env.put("LC_ALL", "");
            // For example LC_ALL=de_DE.UTF-8 yields LC_ALL="" and LC_CTYPE=de_DE.UTF-8. hasLocale
            // is true in this case, so no default LC_CTYPE was put first.
            env.put("LC_CTYPE", System.getenv("LC_ALL"));
        }
        return env;
    }

    public String version() {
        return version;
    }

    public Path executable() {
        return executable;
    }

    /** Peg-revision-qualify a target as `TARGET@PEG`; without a peg the target still gets a trailing `@`. */
    static String pegged(String target, String peg) {
        // pegged("trunk/a.txt", "42") gives "trunk/a.txt@42", and pegged("a@b", null) gives
        // "a@b@". svn reads only the last `@` as the peg, so an `@` inside a name stays literal.
        return target + "@" + (peg == null ? "" : peg);
    }

    /** Run an svn command. Targets are peg-qualified by callers and passed after a `--` separator; a non-zero exit
     * or truncated output becomes a typed error. */
    private ProcessRunner.Result exec(List<String> args, List<String> targets, Path cwd, CancelToken cancel)
            throws ScmException {
        // Order matters: options and `--non-interactive` must come before `--`, because everything
        // after it is taken as a target, even a name starting with "-".
        List<String> cmd = new ArrayList<>();
        cmd.add(executable.toString());
        cmd.addAll(args);
        cmd.add("--non-interactive");
        cmd.add("--");
        cmd.addAll(targets);
        try {
            ProcessRunner.Result r = runner.run(cmd, cwd, cancel);
            // The exit code is checked before truncation, so a failing command reports its stderr
            // error even when its output was also cut off.
            if (r.exitCode() != 0) {
                throw classify(r.stderr());
            }
            if (r.truncated()) {
                throw new ScmException(ErrorCode.SVN_ERROR, "svn output exceeded the size limit");
            }
            return r;
        } catch (IOException e) {
            // An IOException counts as CANCELLED only if the token was cancelled; args.get(0)
            // names the subcommand, so args must not be empty.
            throw new ScmException(cancel.isCancelled() ? ErrorCode.CANCELLED : ErrorCode.SVN_ERROR,
                    "svn " + args.get(0) + ": " + e.getMessage());
        }
    }

    /** Map SVN stderr to a redacted typed error: authentication/certificate trust, not found, or other. */
    static ScmException classify(String stderr) {
        // Redaction happens before any line is picked, so no branch can echo credentials. A null
        // or blank stderr yields no lines, and the message becomes "svn failed".
        String msg = redact(stderr == null ? "" : stderr.trim());
        // Prefers the first line carrying a seven-character E-code such as E170001, otherwise the
        // first line of the message.
        String first = msg.lines().filter(l -> l.contains("E") && l.matches(".*E\\d{6}.*")).findFirst()
                .orElse(msg.lines().findFirst().orElse("svn failed"));
        // Codes are searched across the whole multi-line message. The authentication check runs
        // first, so it wins when a not-found code also appears.
        if (msg.matches("(?s).*E(170001|215004|175013|230001).*")) {
            return new ScmException(ErrorCode.SVN_AUTH_REQUIRED, "SVN authentication or certificate trust required "
                    + "(credentials are never prompted for or stored by LorlaTo): " + first);
        }
        if (msg.matches("(?s).*E(155007|155010|200009|160013|195012|170000|155037).*")) {
            return new ScmException(ErrorCode.NOT_FOUND, first);
        }
        return new ScmException(ErrorCode.SVN_ERROR, first);
    }

    public static String redact(String text) {
        // Returns null for null input; otherwise see USERINFO for the rewrite.
        return text == null ? null : USERINFO.matcher(text).replaceAll("$1***@");
    }

    /** Metadata of the first entry reported by `svn info --xml` for the target. */
    public Info info(String target, String peg, Path cwd, CancelToken cancel) throws ScmException {
        // Only the first entry is used; output with no entry element becomes NOT_FOUND naming the
        // target.
        ProcessRunner.Result r = exec(List.of("info", "--xml"), List.of(pegged(target, peg)), cwd, cancel);
        Document d = SvnXml.parse(r.stdout());
        Element entry = SvnXml.all(d, "entry").stream().findFirst()
                .orElseThrow(() -> new ScmException(ErrorCode.NOT_FOUND, "no svn info for " + target));
        Element repo = SvnXml.child(entry, "repository");
        Element wc = SvnXml.child(entry, "wc-info");
        return new Info(SvnXml.attr(entry, "path"), SvnXml.attr(entry, "kind"), SvnXml.text(entry, "url"),
                SvnXml.text(entry, "relative-url"), SvnXml.text(repo, "root"), SvnXml.text(repo, "uuid"),
                SvnXml.attr(entry, "revision"), SvnXml.text(wc, "depth"), SvnXml.text(wc, "wcroot-abspath"));
    }

    /** Local status of the given targets (or `.`) at infinite depth; externals optional. */
    public List<StatusEntry> status(Path cwd, List<String> targets, boolean includeExternals, CancelToken cancel)
            throws ScmException {
        List<String> args = new ArrayList<>(List.of("status", "--xml", "--depth", "infinity"));
        if (!includeExternals) {
            args.add("--ignore-externals");
        }
        List<String> peggedTargets = new ArrayList<>();
        // An empty target list becomes the single target ".@", the current directory under cwd.
        if (targets.isEmpty()) {
            peggedTargets.add(pegged(".", null));
        } else {
            for (String t : targets) {
                peggedTargets.add(pegged(t, null));
            }
        }
        ProcessRunner.Result r = exec(args, peggedTargets, cwd, cancel);
        Document d = SvnXml.parse(r.stdout());
        List<StatusEntry> out = new ArrayList<>();
        for (Element e : SvnXml.all(d, "entry")) {
            Element ws = SvnXml.child(e, "wc-status");
            // Entries without a wc-status element are skipped instead of producing records with
            // null fields.
            if (ws == null) {
                continue;
            }
            Element moved = SvnXml.child(ws, "moved-from");
            // movedFrom takes the text of a moved-from child element when one exists, otherwise an
            // attribute of the same name.
            out.add(new StatusEntry(SvnXml.attr(e, "path"), SvnXml.attr(ws, "item"), SvnXml.attr(ws, "props"),
                    SvnXml.attr(ws, "revision"),
                    "true".equals(SvnXml.attr(ws, "switched")),
                    "true".equals(SvnXml.attr(ws, "tree-conflicted")),
                    "true".equals(SvnXml.attr(ws, "copied")),
                    moved == null ? SvnXml.attr(ws, "moved-from") : moved.getTextContent()));
        }
        return out;
    }

    public byte[] cat(String target, String revision, String peg, Path cwd, CancelToken cancel) throws ScmException {
        List<String> args = new ArrayList<>(List.of("cat"));
        // revision is the operative `-r` revision and is optional; peg is applied separately to
        // the target, so the two can differ.
        if (revision != null) {
            args.add("-r");
            args.add(revision);
        }
        return exec(args, List.of(pegged(target, peg)), cwd, cancel).stdout();
    }

    public List<SummaryEntry> diffSummarize(String target, String oldRevision, String newRevision, String peg,
                                            Path cwd, CancelToken cancel) throws ScmException {
        // The range is joined as old:new, so "10" and "HEAD" give `-r 10:HEAD`.
        ProcessRunner.Result r = exec(List.of("diff", "--summarize", "--xml", "-r",
                oldRevision + ":" + newRevision), List.of(pegged(target, peg)), cwd, cancel);
        Document d = SvnXml.parse(r.stdout());
        List<SummaryEntry> out = new ArrayList<>();
        for (Element p : SvnXml.all(d, "path")) {
            // The changed item's URL is the element's trimmed text; item, props and kind are
            // attributes.
            out.add(new SummaryEntry(p.getTextContent().trim(), SvnXml.attr(p, "item"),
                    SvnXml.attr(p, "props"), SvnXml.attr(p, "kind")));
        }
        return out;
    }

    public List<LogEntry> log(String target, String revisionRange, String peg, int limit, Path cwd,
                              CancelToken cancel) throws ScmException {
        // `-v` adds the changed-path lists read below; a limit of zero or less adds no `-l`,
        // leaving the count unbounded.
        List<String> args = new ArrayList<>(List.of("log", "--xml", "-v", "-r", revisionRange));
        if (limit > 0) {
            args.add("-l");
            args.add(Integer.toString(limit));
        }
        ProcessRunner.Result r = exec(args, List.of(pegged(target, peg)), cwd, cancel);
        Document d = SvnXml.parse(r.stdout());
        List<LogEntry> out = new ArrayList<>();
        for (Element e : SvnXml.all(d, "logentry")) {
            List<LogPath> paths = new ArrayList<>();
            Element pathsEl = SvnXml.child(e, "paths");
            if (pathsEl != null) {
                for (Element p : SvnXml.children(pathsEl, "path")) {
                    paths.add(new LogPath(p.getTextContent().trim(), SvnXml.attr(p, "action"),
                            SvnXml.attr(p, "kind"), SvnXml.attr(p, "copyfrom-path"), SvnXml.attr(p, "copyfrom-rev")));
                }
            }
            out.add(new LogEntry(SvnXml.attr(e, "revision"), SvnXml.text(e, "author"), SvnXml.text(e, "date"),
                    SvnXml.text(e, "msg"), paths));
        }
        return out;
    }

    /** Export a revision's content tree without externals, overwriting the destination. */
    public void export(String url, String revision, Path destination, CancelToken cancel) throws ScmException {
        // The revision is used both as `-r` and as the URL's peg. The destination follows as a
        // second, unpegged target after `--`, and no working directory is passed.
        exec(List.of("export", "--force", "-r", revision, "--ignore-externals"),
                List.of(pegged(url, revision), destination.toString()), null, cancel);
    }
}
