// Stand-in for the platform's SerializationUtils (kd.bos.login.actions): JSON text of a value, as the data-entity serialization writes it.
package kd.bos.login.actions;

public class SerializationUtils {

    private SerializationUtils() {
    }

    public static String toJsonString(Object o) {
        return kd.bos.dataentity.serialization.SerializationUtils.toJsonString(o);
    }
}
