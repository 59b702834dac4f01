import io.lorlato.api.CancelToken;
import io.lorlato.scm.svn.ScmException;
import io.lorlato.scm.svn.SvnAdapter;
import io.lorlato.scm.svn.SvnClient;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/**
 * Prints a change set. Run after the build:
 * <pre>
 * java -cp target/classes examples/ChangesExample.java WORKING_COPY                 (local changes)
 * java -cp target/classes examples/ChangesExample.java WORKING_COPY TARGET FROM TO  (between two revisions)
 * </pre>
 * TARGET is a path in the working copy or a URL.
 */
public class ChangesExample {
    public static void main(String[] args) {
        if (args.length != 1 && args.length != 4) {
            System.err.println("usage: ChangesExample WORKING_COPY [TARGET FROM TO]");
            System.exit(2);
        }
        Optional<SvnClient> client = SvnClient.detect(null);
        if (client.isEmpty()) {
            System.err.println("no svn client found: install Subversion or set LORLATO_SVN");
            System.exit(1);
        }
        System.out.println("svn " + client.get().version() + " at " + client.get().executable());
        SvnAdapter adapter = new SvnAdapter(client.get());
        Path workingCopy = Path.of(args[0]);
        try {
            SvnAdapter.ChangeSet cs = args.length == 1
                    ? adapter.localChanges(workingCopy, List.of(), path -> true, false, CancelToken.none())
                    : adapter.revisionChanges(workingCopy, args[1], args[2], args[3], null, path -> true,
                            CancelToken.none());
            System.out.println("repository root: " + cs.repositoryRoot());
            System.out.println("target: " + cs.targetUrl());
            System.out.println("revisions: " + cs.oldRevision() + " -> " + cs.newRevision());
            cs.notes().forEach(n -> System.out.println("note: " + n));
            for (SvnAdapter.ChangedFile f : cs.files()) {
                System.out.println(f.kind() + " " + f.path() + " base=" + f.baseRevision() + " new=" + f.newRevision()
                        + " copiedFrom=" + f.copiedFrom() + " note=" + f.note()
                        + " old=" + size(f.baseContent()) + " new=" + size(f.newContent()));
            }
        } catch (ScmException e) {
            System.err.println(e.code() + ": " + e.getMessage());
            System.exit(1);
        }
    }

    private static String size(byte[] content) {
        return content == null ? "-" : content.length + " bytes";
    }
}
