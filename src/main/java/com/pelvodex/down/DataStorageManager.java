/*
 * Maps a download's data type and id to files/down/<dataType>/<id>, with a ".part" sibling for
 * data still being written, and tells whether a task's saved file is complete.
 */
package com.pelvodex.down;

import android.content.Context;

import com.pelvodex.down.bean.DownBean;
import com.pelvodex.down.bean.Task;
import com.pelvodex.down.util.LogManager;

import java.io.File;

/**
 * 数据存储管理：文件保存在应用的 files 目录，按数据类型分目录，以 id 命名
 */
public class DataStorageManager {

	public static final String PART_SUFFIX = ".part"; // 未下载完成的文件

	public Context context = null;

	public DataStorageManager(Context context) {
		this.context = context;
	}

	private File getDir(String dataType) {
		return new File(context.getFilesDir(), "down" + File.separator + dataType);
	}

	public File createFile(DownBean downBean) {
		File dir = getDir(downBean.getDataType());
		// A failed mkdirs is only logged; the File inside that directory is still returned.
		if (!dir.exists() && !dir.mkdirs()) {
			LogManager.L("创建目录失败：" + dir);
		}
		return new File(dir, downBean.getId());
	}

	public File getPartFile(DownBean downBean) {
		return new File(downBean.getSaveFile().getPath() + PART_SUFFIX);
	}

	// 文件或其未完成的文件是否存在
	public boolean isExist(String id, String dataType) {
		File file = new File(getDir(dataType), id);
		return file.exists() || new File(file.getPath() + PART_SUFFIX).exists();
	}

	/**
	 * 检查本地数据：已下载完成（文件存在且大小一致）返回 1，否则 0
	 */
	public int checkLocalData(Task task) {
		DownBean bean = task.getDownBean();
		File file = bean.getSaveFile();
		// Example: size 1048576 and a file of that length gives 1. A size of 0 or less gives 0
		// even when the file exists.
		if (file != null && file.exists() && bean.getSize() > 0
				&& file.length() == bean.getSize()) {
			return 1;
		}
		return 0;
	}

}
