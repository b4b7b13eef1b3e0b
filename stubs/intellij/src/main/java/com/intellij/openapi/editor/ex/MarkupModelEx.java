// Stand-in for the IDE's com.intellij.openapi.editor.ex.MarkupModelEx: a document's markup model with
// persistent line highlighters (see DocumentMarkupModel).
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.util.Processor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface MarkupModelEx extends MarkupModel {
    // A highlighter over line lineNumber (0-based) that follows the line as the document is edited.
    RangeHighlighterEx addPersistentLineHighlighter(int lineNumber, int layer, @Nullable TextAttributes textAttributes);

    // Visits the live highlighters whose range overlaps [start, end] (bounds included) until the processor
    // returns false; returns false when it did.
    boolean processRangeHighlightersOverlappingWith(int start, int end, @NotNull Processor<? super RangeHighlighterEx> processor);
}
