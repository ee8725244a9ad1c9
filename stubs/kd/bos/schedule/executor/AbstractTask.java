/*
 * Stand-in for the platform's background task frame (not its code): keeps what a task feeds back,
 * for the host to read.
 */
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;

public abstract class AbstractTask {
    private final List<String> progress = new ArrayList<>();
    private final Map<String, Object> customdata = new HashMap<>();

    public abstract void execute(RequestContext requestContext, Map<String, Object> param) throws KDException;

    public abstract MessageHandler getMessageHandle();

    public void feedbackProgress(int percent, String message, Map<String, Object> data) {
        progress.add(percent + "% " + message);
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        customdata.putAll(data);
    }

    /** A task is asked to stop by interrupting its thread. */
    public boolean isStop() {
        return Thread.currentThread().isInterrupted();
    }

    public void stop() {
        throw new KDException(new ErrorCode("task.stopped", "%s"), "task stopped");
    }

    /** Host side: the progress messages fed back, in order. */
    public List<String> getProgress() {
        return progress;
    }

    /** Host side: the custom data fed back. */
    public Map<String, Object> getCustomdata() {
        return customdata;
    }
}
