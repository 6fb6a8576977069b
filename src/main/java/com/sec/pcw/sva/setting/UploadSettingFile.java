package com.sec.pcw.sva.setting;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A settings file of the agent in the app's "config" folder (name=value lines), such as
 * UploadSetting.info, which a sign-out deletes (CommonReceiver).
 */
public class UploadSettingFile {
	private final File file;
	private final Properties values = new Properties();

	private UploadSettingFile(File file) {
		this.file = file;
	}

	private static File fileOf(String name) {
		File dir = new File(ServiceLocator.get(ASPApplication.class).getApplicationInfo().dataDir, "config");
		return new File(dir, name);
	}

	/** The file's settings (none yet if it does not exist); null if it can't be read. */
	public static UploadSettingFile open(String name) {
		UploadSettingFile settings = new UploadSettingFile(fileOf(name));
		if (settings.file.exists()) {
			try {
				InputStream in = new FileInputStream(settings.file);
				try {
					settings.values.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				return null;
			}
		}
		return settings;
	}

	public static boolean delete(String name) {
		return fileOf(name).delete();
	}

	public void put(String key, String value) {
		values.setProperty(key, value);
	}

	public boolean save() {
		try {
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				values.store(out, null);
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
