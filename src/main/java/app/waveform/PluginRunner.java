/*
 * Runs one plugin on its own thread against a shared FskSequence. start resets the sequence using
 * three flags read from the plugin, then starts the thread. run executes the plugin, classifies
 * the result as complete, canceled or abnormal end, logs it, and always calls sequence.update.
 * close asks the sequence to stop while the thread is alive.
 */
package app.waveform;

import hal8999.util.Log;

public final class PluginRunner implements Runnable
{
    private final FskSequence sequence;
    private Plugin plugin;
    /**
     * Set once by start and never cleared, so each runner launches at most one thread; later
     * starts only print a message.
     */
    private Thread thread;


    PluginRunner(FskSequence sequence) {
        this.sequence = sequence;
    }


    public final void close() {
        if (thread != null && thread.isAlive()) {
            // Cancellation goes through the sequence, not the thread. run reports CANCELED when
            // the plugin ends with an FskException that is not an IllegalOperationException.
            sequence.stop();
        }
    }


    public final void start(Plugin p) {
        if (thread != null) {
            System.out.println("プラグイン実行中");
            return;
        }
        plugin = p;
        Log.println("================================================");
        Log.info("Plugin", p.getClass().toString());
        sequence.reset(
             p.getBoolean("PRECESS_REMOVED_TAG", false),
             p.getBoolean("PRECESS_REPLACE_TAG", false),
             p.getBoolean("OMIT_COMMA_IN_REPLACE", false));
        Log.info("PluginThread", "Start");
        thread = new Thread(this);
        thread.start();
    }


    public final void run() {
        // -1: completed, 0: canceled, 1: abnormal end
        int result = 1;
        try {
            plugin.execute(sequence);
            result = -1;
        }

        catch (FskSequence.FskException ex) {
            result = 0;
            // IllegalOperationException is a kind of FskException, so it is first counted as a
            // cancel and then raised to abnormal end, with the trace logged.
            if (ex instanceof FskSequence.IllegalOperationException) {
                result = 1;
                try {
                    StackTraceElement[] stackElements =
                        ex.getStackTrace();
                    Log.error("PluginThread", ex);
                    // The trace is logged as "\tat Class.method(File:line)" without its last two
                    // frames; a 5-frame trace prints 3 lines.
                    for (int i = 0; i < stackElements.length - 2; i++) {
                        String fullClassName = stackElements[i].getClassName();
                        Log.print("\tat ");
                        Log.print(fullClassName);
                        Log.print('.');
                        Log.print(stackElements[i].getMethodName());
                        String fileName = stackElements[i].getFileName();
                        Log.print('(');
                        if (fileName == null) {
                            Log.print("Unknown Source");
                        } else {
                            Log.print(fileName);
                            Log.print(":"+
                                stackElements[i].getLineNumber());
                        }
                        Log.println(')');
                    }
                    // Returning here still runs the finally block, so the result is logged.
                    return;
                }
                catch(NoSuchMethodError e) {}
                // This is reached only if NoSuchMethodError was raised while the trace was being
                // logged.
                ex.printStackTrace();
            }
            return;
        }
        finally {
            Log.println("------------------------------------------------");
            switch (result) {
              case 0  :
                Log.warn("PluginThread", "CANCELED");
                break;

              case 1  :
                Log.warn("PluginThread", "ABEND");
                break;

              default :
                Log.info("PluginThread", "Complete");
                break;
            }
            // Runs after every outcome, including unchecked exceptions from the plugin.
            sequence.update();
        }
    }
}
