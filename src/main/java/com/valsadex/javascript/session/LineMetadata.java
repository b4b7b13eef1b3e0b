package com.valsadex.javascript.session;

import com.valsadex.javascript.RuntimeTypeTag;

/**
 * Line metadata with an optional nested log description.
 */
@RuntimeTypeTag
public class LineMetadata {
    private boolean system;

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

    private LineLogMetadata log;

    /**
     * May be null when no log metadata is present.
     */
    public LineLogMetadata getLogMetadata() {
        return log;
    }

    public boolean isSystem() {
        return system;
    }

}
