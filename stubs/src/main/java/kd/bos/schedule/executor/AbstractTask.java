// Stand-in for the platform's AbstractTask (kd.bos.schedule.executor): a background task run in process by LocalJobDispatcher.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.api.MessageInfo;

public abstract class AbstractTask {
    private MessageHandler messageHandler;
    private volatile boolean stopRequested;
    private volatile boolean stopped;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public void setMessageHandler(MessageHandler messageHandler) {
        this.messageHandler = messageHandler;
    }

    public MessageHandler getMessageHandle() {
        return messageHandler;
    }

    public MessageHandler getMessageHandler() {
        return getMessageHandle();
    }

    /** Asks the task to stop; it sees it through isStop(). */
    public void requestStop() {
        stopRequested = true;
    }

    protected boolean isStop() {
        return stopRequested;
    }

    /** Marks the task stopped; the task returns on its own. */
    public void stop() throws KDException {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    protected void checkIsStop() {
        if (isStop()) {
            stop();
            throw new KDException("task stopped");
        }
    }

    public void feedbackProgress(int progress) {
        feedbackProgress(progress, null, null);
    }

    public void feedbackProgress(int progress, String desc, Map<String, Object> data) {
        MessageInfo message = new MessageInfo();
        message.setProgress(progress);
        message.setContent(desc);
        message.setData(data);
        send(message);
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        MessageInfo message = new MessageInfo();
        message.setProgress(100);
        message.setData(data);
        send(message);
    }

    private void send(MessageInfo message) {
        MessageHandler handler = getMessageHandle();
        if (handler != null) {
            handler.sendMessage(message);
        }
    }
}
