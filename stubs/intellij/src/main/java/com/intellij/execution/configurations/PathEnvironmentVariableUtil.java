// Stand-in for the IDE's com.intellij.execution.configurations.PathEnvironmentVariableUtil:
// finds an executable file by name in the folders of the PATH environment variable.
package com.intellij.execution.configurations;

import java.io.File;

public class PathEnvironmentVariableUtil {
    public static File findInPath(String fileBaseName) {
        String path = System.getenv("PATH");
        if (path == null) return null;
        for (String dir : path.split(File.pathSeparator)) {
            File file = new File(dir, fileBaseName);
            if (!dir.isEmpty() && file.isFile() && file.canExecute()) return file;
        }
        return null;
    }
}
