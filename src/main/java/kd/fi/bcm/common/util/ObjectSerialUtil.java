/*
 * Turns objects into strings and back in three ways: Java serialization encoded as Base64,
 * fastjson JSON, and GZIP-compressed UTF-8 text encoded as Base64. Each encoder has a matching
 * decoder that undoes its steps in reverse order, and deepCopy chains the Java pair. I/O failures
 * are rethrown as UncheckedIOException, so callers handle no checked exceptions.
 */
package kd.fi.bcm.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 对象序列化：java 序列化后 Base64 成字符串（用于页面缓存与界面参数），以及 JSON 与 GZIP 压缩
 */
public class ObjectSerialUtil {

	public static String toByteSerialized(Object obj) {
		// Null gives null and not a serialized null; deSerializedBytes maps null or empty text
		// back to null, so the pair round-trips.
		if (obj == null) {
			return null;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Every object reachable from obj must be Serializable, or writeObject fails and the error
		// surfaces as UncheckedIOException.
		try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
			oos.writeObject(obj);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// The stream is closed by the try block before the bytes are read, so the buffered block
		// data has reached bos.
		return Base64.getEncoder().encodeToString(bos.toByteArray());
	}

	@SuppressWarnings("unchecked")
	public static <T> T deSerializedBytes(String serial) {
		if (serial == null || serial.isEmpty()) {
			return null;
		}
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(serial)))) {
			// The cast is unchecked; a mismatched target type only fails later, at the caller,
			// with ClassCastException.
			return (T) ois.readObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (ClassNotFoundException e) {
			// A class that cannot be found while reading is reported as IllegalStateException.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 调整模板等保存的序列化数据
	 */
	public static <T> T deSerializedBytesAdjust(String serial) {
		return deSerializedBytes(serial);
	}

	public static String toSerializedToDynaObj(DynamicObject obj) {
		return toByteSerialized(obj);
	}

	public static Object deSerializedToDynaObj(String entityName, String serial) {
		return deSerializedBytes(serial);
	}

	/**
	 * 经序列化的深拷贝
	 */
	public static <T> T deepCopy(T obj) {
		// Copies through a full serialize and deserialize round trip, so every reachable object
		// must be Serializable; null copies to null.
		return deSerializedBytes(toByteSerialized(obj));
	}

	public static String toJson(Object obj) {
		return JSON.toJSONString(obj);
	}

	public static String toJson(Object obj, SerializerFeature[] features) {
		return JSON.toJSONString(obj, features);
	}

	public static <T> T parseObject(String json, Class<T> clazz) {
		return JSON.parseObject(json, clazz);
	}

	public static <T> T parseObject(String json, TypeReference<T> type) {
		return JSON.parseObject(json, type);
	}

	/**
	 * GZIP 压缩后 Base64
	 */
	public static String compress4GZip(String str) {
		if (str == null) {
			return null;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Closing the GZIP stream writes its trailer, so bos is read only after the try block
		// ends.
		try (GZIPOutputStream gzip = new GZIPOutputStream(bos)) {
			gzip.write(str.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return Base64.getEncoder().encodeToString(bos.toByteArray());
	}

	/**
	 * compress4GZip 的逆过程
	 */
	public static String uncompress(String str) {
		if (str == null || str.isEmpty()) {
			return str;
		}
		try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(str)));
				ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
			byte[] buf = new byte[4096];
			int n;
			// Reads until the stream reports its end; text that is not valid Base64 throws
			// IllegalArgumentException, and bytes that are not GZIP fail as UncheckedIOException.
			while ((n = gzip.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			return new String(bos.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
