// Stand-in for the platform's MessageHandler (kd.bos.schedule.api): receives the progress and data a task feeds back.
package kd.bos.schedule.api;

public interface MessageHandler {
    void sendMessage(MessageInfo message);
}
