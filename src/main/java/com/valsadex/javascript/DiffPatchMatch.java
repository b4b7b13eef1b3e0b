package com.valsadex.javascript;

import org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Text diff for the panel's expected/actual output. Delegates to diff-match-patch, whose
 * DiffMatchPatch is final, so it is wrapped rather than extended.
 */
public class DiffPatchMatch {

    public enum Operation {DELETE, INSERT, EQUAL}

    public static class Diff {
        public final Operation operation;
        public final String text;

        Diff(@NotNull Operation operation, @NotNull String text) {
            this.operation = operation;
            this.text = text;
        }
    }

    private final DiffMatchPatch diffMatchPatch = new DiffMatchPatch();

    /**
     * Inserted text is in actual only, deleted text in expected only.
     */
    @NotNull
    public List<Diff> diff(@NotNull String expected, @NotNull String actual) {
        List<Diff> diffs = new ArrayList<Diff>();
        // Semantic cleanup merges character-level edits into whole words for reading.
        LinkedList<DiffMatchPatch.Diff> found = diffMatchPatch.diffMain(expected, actual);
        diffMatchPatch.diffCleanupSemantic(found);
        for (DiffMatchPatch.Diff diff : found) {
            diffs.add(new Diff(Operation.valueOf(diff.operation.name()), diff.text));
        }
        return diffs;
    }
}
