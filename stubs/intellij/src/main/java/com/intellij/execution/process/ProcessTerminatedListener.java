// Stand-in for the IDE's com.intellij.execution.process.ProcessTerminatedListener: prints the exit
// code as SYSTEM text when the process ends.
package com.intellij.execution.process;

public class ProcessTerminatedListener {
    public static void attach(final ProcessHandler processHandler) {
        processHandler.addProcessListener(new ProcessAdapter() {
            @Override
            public void processTerminated(ProcessEvent event) {
                processHandler.notifyTextAvailable("\nProcess finished with exit code " + event.getExitCode() + "\n", ProcessOutputTypes.SYSTEM);
            }
        });
    }
}
