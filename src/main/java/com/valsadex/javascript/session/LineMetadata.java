/*
 * Groups per-line flags: a system flag, an error source flag, and two optional nested objects. One
 * nested object holds the log flags (removable, system) and the other holds error info (source,
 * path).
 */
package com.valsadex.javascript.session;

import com.valsadex.javascript.RuntimeTypeTag;

/**
 * Line metadata with an optional nested log description and error info.
 */
@RuntimeTypeTag
public class LineMetadata {
    private boolean system;

    /**
     * Declared as a non-static inner class, so each instance is bound to an enclosing
     * LineMetadata.
     */
    @RuntimeTypeTag
    public class LineLogMetadata {
        private boolean removable;
        private boolean system;

        public boolean isRemovable() {
            return removable;
        }

        public boolean isSystem() {
            return system;
        }
    }

    @RuntimeTypeTag
    public class LineErrorInfo {
        private boolean errorSource;
        private boolean errorPath;

        public boolean isErrorSource() {
            return errorSource;
        }

        public boolean isErrorPath() {
            return errorPath;
        }
    }

    private LineLogMetadata log;
    private LineErrorInfo errorInfo;
    /**
     * Kept separate from LineErrorInfo's own errorSource, so reading it does not depend on
     * errorInfo being present.
     */
    private boolean errorSource;

    /**
     * Returns null when no log metadata was set; no default is supplied.
     */
    public LineLogMetadata getLogMetadata() {
        return log;
    }

    public boolean isSystem() {
        return system;
    }

    /**
     * May be null when no error info is present.
     */
    public LineErrorInfo getErrorInfo() {
        return errorInfo;
    }

    public boolean isErrorSource() {
        return errorSource;
    }

}
