package app.basic.runtime;

import java.io.File;

/**
 * Paths of the running program: relative paths resolve under its storage folder.
 */
public final class FilePaths {
	/** The storage folder, set by Run when a program starts. */
	public static String fileDir = "";

	/** path under the storage folder; an absolute path stays as it is. */
	public static String toFullPath(String path) {
		// With no storage folder set, every path stays as given.
		if (path.startsWith("/") || fileDir.length() == 0) return path;
		return new File(fileDir, path).getPath();
	}

	/** A zip entry name for path: relative to the storage folder, with '/' separators. */
	public static String toEntryName(String path) {
		String name = path.replace(File.separatorChar, '/');
		// A path under the storage folder, such as fileDir + "/img/a.png", becomes "img/a.png".
		if (fileDir.length() > 0 && name.startsWith(fileDir + "/")) name = name.substring(fileDir.length() + 1);
		while (name.startsWith("/") || name.startsWith("./")) name = name.substring(name.startsWith("/") ? 1 : 2);
		return name;
	}
}
