// Stand-in for the platform's ConfigurationUtil (kd.bos.util): reads configuration items from the JVM system properties.
package kd.bos.util;

public class ConfigurationUtil {

	public static String getString(String key) {
		return System.getProperty(key);
	}
}
