// Stand-in for the IDE's com.intellij.ide.scratch.ScratchUtil: a scratch file is a file under
// the scratch folder, PathManager.getScratchPath().
package com.intellij.ide.scratch;

import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;

public class ScratchUtil {
    public static boolean isScratch(VirtualFile file) {
        return FileUtil.isAncestor(PathManager.getScratchPath(), file.getPath(), true);
    }
}
