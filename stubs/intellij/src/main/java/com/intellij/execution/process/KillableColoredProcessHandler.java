// Stand-in for the IDE's com.intellij.execution.process.KillableColoredProcessHandler: Debian's
// BaseOSProcessHandler (command line as a first SYSTEM line, stdout/stderr line by line, exit code)
// that can also destroy the process's children. Output text is passed on as is (no ANSI colours).
package com.intellij.execution.process;

import com.intellij.execution.configurations.GeneralCommandLine;

import java.io.IOException;

public class KillableColoredProcessHandler extends BaseOSProcessHandler {
    private boolean destroyRecursively;

    /** withMediator (a Windows helper for soft kills) has no use here. */
    public KillableColoredProcessHandler(GeneralCommandLine commandLine, boolean withMediator) throws IOException {
        super(commandLine.createProcess(), commandLine.getCommandLineString(), commandLine.getCharset());
    }

    public void setShouldDestroyProcessRecursively(boolean destroyRecursively) {
        this.destroyRecursively = destroyRecursively;
    }

    @Override
    protected void doDestroyProcess() {
        if (destroyRecursively) {
            getProcess().descendants().forEach(ProcessHandle::destroy);
        }
        super.doDestroyProcess();
    }
}
