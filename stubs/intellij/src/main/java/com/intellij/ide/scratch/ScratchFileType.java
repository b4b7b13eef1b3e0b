// Stand-in for the IDE's com.intellij.ide.scratch.ScratchFileType: the file type of scratch
// files; the stand-in IDE tells scratch files by their folder (ScratchUtil), so none has it.
package com.intellij.ide.scratch;

import com.intellij.openapi.fileTypes.FileType;

public interface ScratchFileType extends FileType {
}
