package io.lorlato.scm.svn;

import io.lorlato.api.ErrorCode;

/** A failed source-control operation with its typed cause; the message is already redacted. */
public final class ScmException extends Exception {
    private final ErrorCode code;

    public ScmException(ErrorCode code, String message) {
        super(message);
        this.code = code;
    }

    public ErrorCode code() {
        return code;
    }
}
