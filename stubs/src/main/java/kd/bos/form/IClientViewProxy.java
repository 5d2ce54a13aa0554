// Stand-in for the platform's IClientViewProxy (kd.bos.form): the actions a page sends to its client.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object param);

    void invokeControlMethod(String key, String method, Object... args);
}
