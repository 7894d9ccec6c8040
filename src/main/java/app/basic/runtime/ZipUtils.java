/*
 * Creates and extracts zip archives, resolving every caller path through FilePaths.toFullPath
 * first. zipFiles adds plain files under names from FilePaths.toEntryName and hands directories to
 * addDirectoryToZip, which recurses and names entries by their path relative to the base
 * directory. unzip writes each entry beneath the destination directory and stops with an
 * IOException on any entry whose canonical path falls outside it.
 */
package app.basic.runtime;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
	/**
	 * Writes a directory entry whose name ends in "/", then streams each file and recurses into
	 * subdirectories. f must lie under basedir, because names are cut after basedir's path plus
	 * one separator: basedir /a and f /a/b/c give "b/c/".
	 */
	public static final void addDirectoryToZip(final File f, final File basedir,
			final ZipOutputStream zout) throws IOException {		
		final String relpath = f.getPath().substring(basedir.getPath().length() + 1)
				+ "/";		
			
			zout.putNextEntry(new ZipEntry(
					relpath));       
		
		final File[] files = f.listFiles();
		final byte[] bytes = new byte[8192];
		int len;
		for (final File element : files) {
			if (!element.isDirectory()) {
				final FileInputStream fin = new FileInputStream(element);
				final String zippath = element.getPath().substring(
						basedir.getPath().length() + 1);
				zout.putNextEntry(new ZipEntry(zippath));
				while (-1 != (len = fin.read(bytes))) {
					zout.write(bytes, 0, len);
				}
				fin.close();
			} else
				addDirectoryToZip(element, basedir, zout);
		}

	}

	static final   public void unzip(final String zipFilePath,
			final String destDirPath) throws IOException {
		final File zipFile = new File(FilePaths.toFullPath(zipFilePath));
		final File destinationDir = new File(FilePaths.toFullPath(destDirPath));
		final ZipFile zip = new ZipFile(zipFile);
		zip.size();
		final Enumeration<?> entries = zip.entries();
		final String destCanonical = destinationDir.getCanonicalPath();
		final String destPrefix = destCanonical.endsWith(File.separator) ? destCanonical
				: destCanonical + File.separator;

		while (entries.hasMoreElements()) {
			final ZipEntry entry = (ZipEntry) entries.nextElement();
			final File f = new File(destinationDir, entry.getName());
			final String entryCanonical = f.getCanonicalPath();
			// Comparing canonical forms catches names such as "../x" that resolve outside the
			// destination; the archive is closed before the exception is thrown.
			if (!entryCanonical.equals(destCanonical) && !entryCanonical.startsWith(destPrefix)) {
				zip.close();
				throw new IOException("Invalid zip entry: " + entry.getName());
			}
			if (entry.isDirectory()) {
				if (!f.exists()) {
					f.mkdirs();
				}
			} else {
				// Parent directories are created for each file entry, since archives need not list
				// directory entries before their files.
				if (!f.getParentFile().exists()) {
					f.getParentFile().mkdirs();
				}
				final InputStream in = zip.getInputStream(entry);
				final FileOutputStream out = new FileOutputStream(f);
				final BufferedOutputStream bout = new BufferedOutputStream(
						out, 8192);
				final byte[] buf = new byte[8192];
				int readBytes = 0;

				while (-1 != (readBytes = in.read(buf))) {
					bout.write(buf, 0, readBytes);
				}

				in.close();
				bout.flush();
				// Syncs the file descriptor so the written data reaches storage before the stream
				// is closed.
				out.getFD().sync();
				bout.close();
			}
		}

		zip.close();
	}

	/**
	 * Empty names and paths that do not exist are skipped without error; the archive at targetPath
	 * is created or overwritten even when nothing is added.
	 */
	final static public void zipFiles(final String targetPath, final String fileDir,
			final String[] fileNames) throws IOException {
		final File targetZipFile = new File(FilePaths.toFullPath(targetPath));
		final File baseDir = new File(FilePaths.toFullPath(fileDir));
		final byte[] buffer = new byte[8192];
		final ZipOutputStream zipOut = new ZipOutputStream(
				new FileOutputStream(targetZipFile));
		for (final String fileName : fileNames) {
			if (fileName.length() > 0) {
				final File file = new File(FilePaths.toFullPath(fileDir + "/" + fileName));
				if (file.exists()) {
					if (!file.isDirectory()) {
						int len;
						final FileInputStream fin = new FileInputStream(
								file);
						zipOut.putNextEntry(new ZipEntry(FilePaths
								.toEntryName(fileName)));
						while (-1 != (len = fin.read(buffer))) {
							zipOut.write(buffer, 0, len);
						}
						fin.close();
					} else
						addDirectoryToZip(file, baseDir,
								zipOut);

				}
			}
		}

		zipOut.close();
	}
}
