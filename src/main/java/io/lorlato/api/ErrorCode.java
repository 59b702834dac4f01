package io.lorlato.api;

/** Typed failure causes reported to the library's caller. */
public enum ErrorCode {
    /** The caller's token asked the work to stop. */
    CANCELLED,
    /** svn failed, or its output could not be used. */
    SVN_ERROR,
    /** svn needs credentials or certificate trust, which are never prompted for. */
    SVN_AUTH_REQUIRED,
    /** The path, URL or revision does not exist. */
    NOT_FOUND
}
