/*
 * Wraps one properties file: the constructor loads it when it exists, setValue and deleteValue
 * change only memory, and save() rewrites the whole file from memory, so changes are lost unless
 * save() follows them.
 */
package quararix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Set;

import quararix.QuararixException;

/**
 * A properties file read on creation and written back by save().
 */
public class PropertiesUtil {

	private final File file;

	private final Properties properties = new Properties();

	public PropertiesUtil(String fileName) {
		file = new File(fileName);
		// A missing file is not an error; the set starts empty and save() creates the file.
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				// Read and write failures are both wrapped as INVOKE_ERROR with the I/O
				// exception's text as detail.
				throw new QuararixException(CommonErrorCode.INVOKE_ERROR, e).setDetail(e.toString());
			}
		}
	}

	public Set<String> getKeys() {
		return properties.stringPropertyNames();
	}

	public String getValue(String key) {
		return properties.getProperty(key);
	}

	public void setValue(String key, String value) {
		properties.setProperty(key, value);
	}

	public void deleteValue(String key) {
		properties.remove(key);
	}

	public void save() {
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, null);
		} catch (IOException e) {
			throw new QuararixException(CommonErrorCode.INVOKE_ERROR, e).setDetail(e.toString());
		}
	}
}
