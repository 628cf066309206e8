package com.ralreza.util;

import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;

public final class FileUtils2
{
	private FileUtils2()
	{
	}

	/**
	 * Deletes all files and subdirectories of the <code>dir</code>
	 * argument, including this directory.
	 * @param dir the directory to delete.
	 * @return <code>true</code> if and only if the file or directory is
	 * successfully deleted; <code>false</code> otherwise
	 */
	public static boolean deleteRecursively(File dir)
	{
		return deleteMatching(dir.toPath(), null);
	}

	/**
	 * Recursively deletes the entries of the directory accepted by the filter.
	 * The directory itself is deleted when there is no filter, or when it is
	 * left empty. A path that is not a directory is deleted as a file.
	 *
	 * @param dir    the directory holding the entries to be deleted
	 * @param filter a filter to apply to the entries in the directory
	 *
	 * @return true if every entry was deleted, false otherwise
	 */
	public static boolean deleteMatching(Path dir, DirectoryStream.Filter<? super Path> filter)
	{
		boolean result = true;

		if(Files.isDirectory(dir))
		{
			try(DirectoryStream<Path> stream = filter == null ? Files.newDirectoryStream(dir) : Files.newDirectoryStream(dir, filter))
			{
				for(final Path p : stream)
				{
					// Each accepted entry goes through deleteRecursively, so the filter applies
					// only to the top level. A matching subdirectory is removed with everything in
					// it.
					final boolean ok = deleteRecursively(p.toFile());
					// A failure does not stop the loop. Later entries are still tried, but the
					// result stays false once any entry fails.
					if(result)
						result = ok;
				}
				// With a filter, the directory is removed only when nothing is left. Files.delete
				// would otherwise throw on a non-empty directory.
				if(filter == null || isEmptyDirectory(dir))
					Files.delete(dir);
			}
			catch(IOException e)
			{
				// Any IOException lands here, including a failing Files.delete, and is reported as
				// false.
				logger.severe("FU_FAILED_TO_LIST_DIRECTORY", dir.getFileName().toString(), e);
				return false;
			}
		}
		else
			result = deleteFile(dir.toFile());

		return result;
	}

	public static boolean isEmptyDirectory(final Path dir) throws IOException
	{
		if(Files.isDirectory(dir))
		{
			try(Stream<Path> entries = Files.list(dir))
			{
				// findAny stops at the first entry, and the try closes the directory handle.
				return !entries.findAny().isPresent();
			}
		}

		// A missing path or a plain file counts as not empty.
		return false;
	}

	/**
	 * zip the directory passed and write the zip to the output stream;
	 * nothing is written when the directory has no children
	 */
	public static final void zipDirectory(File dir, OutputStream zipOut , String basePath) throws IOException
	{
		final File[] files = dir.listFiles();
		// An empty or unreadable directory leaves zipOut untouched and open. Otherwise closing zos
		// also closes the caller's stream.
		if (files != null && files.length > 0)
		{
			try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(zipOut)))
			{
				zos.setMethod(ZipOutputStream.DEFLATED);
				addToZip(dir, zos, basePath);
			}
		}
	}

	private static void addToZip(final File file, final ZipOutputStream zipOut, final String basePath) throws IOException
	{
		// The entry name is the path from the first occurrence of basePath onward. For example,
		// "/data/export/a/b.txt" with basePath "export" gives "export/a/b.txt". If basePath is
		// absent, indexOf gives -1 and substring throws StringIndexOutOfBoundsException.
		final int pos = file.getPath().indexOf(basePath);
		final String name = file.getPath().substring(pos);

		if (file.isDirectory())
		{
			// The trailing '/' marks a directory entry, so empty directories survive the round
			// trip.
			zipOut.putNextEntry(new ZipEntry(name + '/'));
			final File[] children = file.listFiles();
			if (children != null)
				for (final File child : children)
					addToZip(child, zipOut, basePath);
		}
		else
		{
			zipOut.putNextEntry(new ZipEntry(name));
			try (final InputStream in = Files.newInputStream(file.toPath()); BufferedInputStream bin = new BufferedInputStream(in, BUFFER_SIZE))
			{
				StreamUtils.copy(bin, zipOut);
			}
		}
	}

	/**
	 * Un-zip the file streamed to and write it to the unzipped output directory
	 */
	public static final void unzip(File outputDir, InputStream zipIn, final boolean verbose) throws IOException
	{
		try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(zipIn)))
		{
			ZipEntry zentry = null;
			while ((zentry = zin.getNextEntry()) != null)
			{
				// Backslashes are converted before the File is built, so such entries land in
				// subdirectories on systems that use '/'.
				final String entryName = normalizeEntryName(zentry);
				if (verbose && logger.isInfoEnabled())
					logger.info("FU_IMPORTING", new Object[]{zentry.getName()});

				// entryFile throws for a name that resolves outside outputDir, such as "../x".
				// That ends the whole unzip, and files already written stay on disk.
				final File file = entryFile(new File(outputDir, ""), new File(outputDir, entryName));
				if (zentry.isDirectory())
				{
					// File entries rely on their parent directory already existing. Here it is
					// created only by a directory entry that comes earlier in the stream.
					file.mkdirs();
					continue;
				}

				try (OutputStream out = Files.newOutputStream(file.toPath()))
				{
					try (BufferedOutputStream bout = new BufferedOutputStream(out))
					{
						// ZipInputStream reports end of stream at the end of the current entry, so
						// only this entry is copied. Closing bout does not close zin.
						StreamUtils.copy(zin, bout);
					}
				}
			}

		}
	}

	/**
	 * Normalize the zip entry name: convert path separators to the expected OS for the current file system.
	 * In particular, if the OS is *nix and the zip entry name contains "\" characters, they are replaced by "/".
	 *
	 * @param entry the zip entry
	 * @return the name of the entry, with all separators correct for this file system
	 */
	@Nonnull private static File entryFile(final File base, final File file) throws IOException
	{
		// Canonical paths resolve ".." and symbolic links, so the check is made on the real
		// location. The trailing separator stops "/out" from accepting "/out2/x", while "/out/x"
		// passes.
		final String basePath = base.getCanonicalPath();
		final String filePath = file.getCanonicalPath();
		final String baseDir = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!filePath.equals(basePath) && !filePath.startsWith(baseDir))
			throw new IOException("Zip entry is outside of the target directory: " + file.getPath());
		return file;
	}

	@Nonnull private static String normalizeEntryName(ZipEntry entry)
	{
		String entry_name = entry.getName();

		if (File.separator.equals("/") && entry_name.contains("\\"))
			entry_name = entry_name.replace('\\', '/');

		return entry_name;

	}

	/**
	 * Copies the <code>from</code> file to the <code>to</code> path.
	 * @param from the source file
	 * @param to the destination path
	 * @throws IOException if any IO exception occurs
	 */
	public static final void copyFile(File from, File to) throws IOException
	{
		// The destination is overwritten, and its parent directory must already exist.
		try (InputStream in = new FileInputStream(from))
		{
			try (OutputStream out = new FileOutputStream(to))
			{
				StreamUtils.copy(in, out);
			}
		}
	}

	/**
	 * Moves the <code>from</code> file to the <code>to</code> path. An existing target is first
	 * renamed to a ".bak" file. First tries to rename directly, then tries to copy and delete the original file.
	 * @param from the file to move
	 * @param to the destination path
	 * @throws IOException
	 */
	public static final void moveFile(File from, File to) throws IOException
	{
		if (to.exists())
		{
			// Only one backup is kept, because an older ".bak" is replaced.
			final File toBak = new File(to.getAbsolutePath() + ".bak");
			if (toBak.exists())
			{
				toBak.delete();
			}
			to.renameTo(toBak);
		}

		// renameTo can fail, for example across file systems. In that case the file is copied,
		// with parents created, and then removed.
		if(from.renameTo(to))
			return;

		copyWithParents(from, to);
		// The source is deleted only after the copy returned without throwing.
		from.delete();
	}

	/** Returns the name of the specified file without the extension. */
	public static final String getNameWithoutExtension(File file)
	{
		return stripExtension(file);
	}

	private static final String stripExtension(File file)
	{
		String name = file.getName();
		// The last dot counts here, so "a.tar.gz" gives "a.tar" and ".profile" gives "".
		int index = name.lastIndexOf(".");
		if (index < 0)
			return name;
		return name.substring(0, index);
	}

	/**
	 * Returns the size of the file in bytes, computed from its size in kilobytes.
	 */
	public static final long getSize(File file) throws IOException
	{
		// The value is derived from a whole number of kilobytes, so it need not equal the file's
		// exact length.
		final long kbytes = newFileSizeInfo(file).getKilobytes();
		return BinaryDataUnit.KILOBYTES.toBytes(kbytes);
	}

	private static final FileSizeInfo newFileSizeInfo(File file) throws IOException
	{
		return new FileSizeInfo(file);
	}

	/**
	 * load a file as a byte array.
	 * @param file
	 * @return a byte[] of data, or null if the file does not exist.
	 * @throws IOException if accessing the file fails.
	 */
	public static final byte[] readBytes(File file) throws IOException
	{
		byte[] result = null;
		// A missing file gives null rather than an exception.
		if(file.exists())
		{
			final InputStream in = new FileInputStream(file);
			result = StreamUtils.readAll(in);

		}
		return result;
	}

	/**
	 * load a stream as plain text.
	 */
	public static final String readString(InputStream in) throws IOException
	{
		return StringUtils.newStringUtf8(StreamUtils.readAll(in));
	}

	/**
	 * load a file as plain text.
	 */
	public static final String readText(File file) throws IOException
	{
		return StringUtils.newStringUtf8(readBytes(file));
	}

	/**
	 * Writes the bytes to the file, appending them if <code>bappend</code> is set.
	 */
	public static void writeBytes(File file, byte[] bytes, boolean bappend) throws IOException
	{
		BufferedOutputStream bos = null;
		try
		{
			bos = new BufferedOutputStream(new FileOutputStream(file, bappend));
			bos.write(bytes);
			bos.flush();
		}
		finally
		{
			if (bos != null)
			{
				bos.close();
			}
		}
	}

	/**
	 * creates a new file with gzipped <code>in</code> contents and name = <code>file.getName() + .gz</code> in file
	 * <code>file</code>'s directory.
	 * @param file the file from which to get the file name + ".gz"
	 * @param in the InputStream of the file to gzip; it is closed afterwards
	 * @return the gzipped file
	 * @throws IOException
	 */
	public static final File gzipToFile(File file, InputStream in) throws IOException
	{
		// "report.txt" becomes "report.txt.gz" beside it. A file with no parent directory gets a
		// name relative to the working directory.
		File ret = new File(file.getParentFile(), file.getName() + "." + GZIP_EXTENSION);

		// Closing bin also closes the caller's stream.
		try (InputStream bin = new BufferedInputStream(in))
		{
			try (FileOutputStream fos = new FileOutputStream(ret);
				 BufferedOutputStream bos = new BufferedOutputStream(fos))
			{
				// The gzip stream is closed first, which writes its trailer before bos and fos
				// close.
				try (GZIPOutputStream gzipput = new GZIPOutputStream(bos))
				{
					StreamUtils.copy(bin, gzipput);
				}
			}
		}
		return ret;
	}

	public static final File zipToFile(final File file, final InputStream in) throws IOException
	{
		File ret = new File(file.getParentFile(), file.getName() + "." + ZIP_EXTENSION);
		try (FileOutputStream fos = new FileOutputStream(ret);
			 BufferedOutputStream bos = new BufferedOutputStream(fos))
		{
			try (ZipOutputStream zipput = new ZipOutputStream(bos))
			{
				ZipEntry entry = new ZipEntry(file.getName());
				zipput.putNextEntry(entry);
				zipput.setMethod(ZipOutputStream.DEFLATED);
				try (BufferedInputStream bi = new BufferedInputStream(in))
				{
					StreamUtils.copy(bi, zipput);
				}
			}
		}
		return ret;
	}

	/**
	 * Gunzips a ".gz" file next to it and returns the result, or null if the name does not end in ".gz".
	 * @throws java.io.IOException
	 */
	public static File gunzipFile(File file) throws IOException
	{
		final String filename = file.getName();
		File out = null;
		if (filename.endsWith(".gz"))
		{
			// The length of GZIP_EXTENSION plus the dot is cut off, so "log.txt.gz" becomes
			// "log.txt". An existing file of that name is overwritten.
			final String unzippedFileName = filename.substring(0, (filename.length() - (GZIP_EXTENSION.length() + 1)));
			out = new File(file.getParentFile(), unzippedFileName);
			try (FileInputStream fin = new FileInputStream(file))
			{
				try (GZIPInputStream gzin = new GZIPInputStream(fin))
				{
					try (FileOutputStream fos = new FileOutputStream(out))
					{
						StreamUtils.copy(gzin, fos);
					}
				}
			}
		}
		return out;
	}

	/**
	 * unzip the first entry of a ".zip" file next to it and return the unzipped file object,
	 * or null if the name does not end in ".zip".
	 *
	 * @throws java.io.IOException
	 */
	public static final File unzipFile(File file) throws IOException
	{
		final String filename = file.getName();
		File out = null;
		if (filename.endsWith(".zip"))
		{
			final String unzippedFileName = filename.substring(0, (filename.length()
					- (ZIP_EXTENSION.length() + 1)));
			out = new File(file.getParentFile(), unzippedFileName);
			try (FileInputStream fin = new FileInputStream(file))
			{
				try (ZipInputStream zin = new ZipInputStream(fin))
				{
					try (FileOutputStream fos = new FileOutputStream(out))
					{
						// Only the first entry is copied. An empty archive gives no entry, reads
						// end at once, and the output file is left empty.
						zin.getNextEntry();
						StreamUtils.copy(zin, fos);
					}
				}
			}

		}
		return out;
	}

	/**
	 * Applies {@link #deleteMatchingEntry} to every child of the directory.
	 *
	 * @throws IOException
	 */
	public static final void deleteChildrenMatching(File dir, String prefix, String suffix, boolean doDelete)
			throws IOException
	{
		if (!dir.exists() || !dir.isDirectory())
		{
			return;
		}

		if (logger.isFinerEnabled())
		{
			logger
					.finer("FU_DELETING_FILES", new Object[]{doDelete ? 0 : 1, dir
							.getAbsolutePath()
							+ File.separator, prefix == null ? "" : prefix, suffix == null ? "" : suffix});
		}

		File[] files = dir.listFiles();
		if (files == null)
		{
			return;
		}

		for (File child : files)
		{
			FileUtils2.deleteMatchingEntry(child, prefix, suffix, doDelete);
		}
	}

	public static final File[] listFilesRecursive(File dir, FilenameFilter filter)
	{
		final List<File> children = new ArrayList<File>();
		// The visited set keeps a directory path from being walked twice.
		final Set<File> visited = new HashSet<File>();
		collectFiles(visited, children, dir, filter);
		return children.toArray(new File[0]);
	}

	private static final void collectFiles(final Set<File> visited, final List<File> files, final File dir, final FilenameFilter filter)
	{
		final List<File> directories = new ArrayList<File>();
		final File[] children = dir.listFiles();
		if(children != null)
		{
			for(File child : children)
			{
				if(child.isDirectory() && !visited.contains(child))
				{
					directories.add(child);
					visited.add(child);
				}

				// The filter sees names only. Directories are descended whether they match or not.
				if(filter == null || filter.accept(dir, child.getName()))
				{
					files.add(child);
				}
			}
		}

		for(File subdir : directories)
			collectFiles(visited, files, subdir, filter);
	}

	/**
	 * Deletes the file if its name matches the prefix and suffix; directories are processed
	 * recursively and deleted only when <code>doDelete</code> is set and they match.
	 *
	 * @throws IOException
	 */
	public static final void deleteMatchingEntry(File file, String prefix, String suffix, boolean doDelete)
			throws IOException
	{
		if (!file.exists())
		{
			return;
		}

		final String name = file.getName();
		boolean prefixMatches = matchesPrefix(prefix, name);

		boolean suffixMatches = matchesSuffix(suffix, name);

		if (file.isDirectory())
		{
			// Children are handled before the directory itself. When the directory matches and
			// doDelete is set, it is then removed through deleteFile.
			deleteEntries(file, prefix, suffix, doDelete, prefixMatches, suffixMatches, file.listFiles());
			if(doDelete && prefixMatches && suffixMatches)
			{
				if (logger.isFineEnabled())
					logger.info("FU_DELETED_DIRECTORY", file.getAbsolutePath());
				FileUtils2.deleteFile(file);
			}
			else
			{
				if(logger.isFineEnabled())
					if(prefixMatches && suffixMatches)
						logger.info("FU_SKIPPING_DIRECTORY", file.getAbsolutePath());
					else
						logger.info("FU_SKIPPING_DIRECTORY_DOES_NOT_MATCH", file.getAbsolutePath());
			}
		}
		else if ((prefixMatches && suffixMatches))
		{
			if (logger.isFinerEnabled())
			{
				logger.fine("FU_DELETING_FILE", file.getAbsolutePath());
			}

			FileUtils2.deleteFile(file);
		}
		else if (logger.isFinerEnabled())
		{
			logger.fine("FU_SKIPPING_FILE", file.getAbsolutePath());
		}
	}

	public static void deleteEntries(final File dir, String prefix, String suffix, final boolean doDelete, final boolean prefixMatches, final boolean suffixMatches, final File[] children)
			throws IOException
	{
		if (children == null)
			return;

		// recursively delete contents
		for (File child : children)
		{
			// A matching directory under doDelete loses every child whatever the child's name,
			// since forceDelete's null prefix and suffix match all names. Otherwise each child is
			// tested on its own name.
			if (doDelete && prefixMatches && suffixMatches)
			{
				if (logger.isFineEnabled())
				{
					logger.info("FU_DELETING_DIRECTORIES", dir.getAbsolutePath() + File.separator);
				}

				FileUtils2.forceDelete(child);
			}
			else
			{
				FileUtils2.deleteMatchingEntry(child, prefix, suffix, doDelete);
			}
		}
	}

	public static final void forceDelete(File file) throws IOException
	{
		FileUtils2.deleteMatchingEntry(file, null, null, true);
	}

	public static final void deleteChildren(File dir) throws IOException
	{
		// The contents are deleted, but dir itself stays.
		FileUtils2.deleteChildrenMatching(dir, null, null, true);
	}

	public static final void writeStreamLimited(final File file, final boolean append, InputStream in, final long limit) throws IOException
	{
		try (FileOutputStream fos = new FileOutputStream(file, append))
		{
			long left = limit;
			byte[] bytes = new byte[BUFFER_SIZE];

			// a negative limit copies the whole stream
			while(left != 0)
			{
				// The cast is within int range because the value is at most bytes.length. With a
				// limit of 10000 and a buffer of 8192, the reads ask for 8192 and then 1808 bytes.
				// A limit of 0 writes nothing but still creates or truncates the file.
				int length = left > 0 ? (int) Math.min(left, bytes.length) : bytes.length;
				int read = in.read(bytes, 0, length);

				// A stream that ends before the limit is not an error. The file is simply shorter.
				if(read < 0)
					break;

				fos.write(bytes, 0, read);
				// A negative limit is never decremented, so only end of stream stops the loop.
				if(left > 0)
					left -= read;
			}
		}
	}

	/**
	 * Writes at most <code>length</code> bytes of the stream to the file.
	 *
	 * @throws java.io.IOException
	 */
	public static void writeStreamWithLength(File file, InputStream in, long length) throws IOException
	{
		writeStreamLimited(file, false, in, length);
	}

	/**
	 * write the stream of data to a File.
	 * @param file the File.
	 * @param in	 the InputStream.
	 * @param appendData is new data to be appended.
	 * @throws IOException if accessing the file or input stream fails.
	 */
	public static final void writeStreamAppend(File file, boolean appendData, InputStream in) throws IOException
	{
		writeStreamLimited(file, appendData, in, -1);
	}

	/**
	 * write the stream of data to a File.
	 * @param file the File.
	 * @param in	 the InputStream.
	 * @throws IOException if accessing the file or input stream fails.
	 */
	public static final void writeStream(File file, InputStream in) throws IOException
	{
		writeStreamLimited(file, false, in, -1);
	}

	/**
	 * Moves the file into the directory, replacing an existing file of the same name.
	 *
	 * @throws IOException
	 */
	public static final void moveIntoDirectory(File fileToMove, File dir) throws IOException
	{
		if (dir.isDirectory())
		{
			final File renameTo = new File(dir, fileToMove.getName());
			// The existing target is removed first so the rename does not meet it.
			if (renameTo.exists())
			{
				renameTo.delete();
			}

			if (!fileToMove.renameTo(renameTo))
			{
				throw new IOException(ResourceBundleWrapper.LOGGING.getString("FU_FAILED_TO_RENAME_DIRECTORY"));
			}
		}
		else
		{
			throw new IOException("FU_DESTINATION_MUST_BE_A_DIR");
		}
	}

	/**
	 * Computes the digest of the file contents with the given algorithm.
	 */
	public static final byte[] computeDigest(final File file, final String algorithm)
			throws NoSuchAlgorithmException, IOException
	{
		final byte[] buf = new byte[BUFFER_SIZE];

		final MessageDigest digest = MessageDigest.getInstance(algorithm);

		try (FileInputStream fis = new FileInputStream(file))
		{
			try (DigestInputStream dis = new DigestInputStream(fis, digest))
			{
				dis.on(true);
				// The first pass has read 0 without reading. The loop runs until -1, and
				// DigestInputStream updates the digest as a side effect of each read.
				for (int read = 0; read >= 0; read = dis.read(buf, 0, buf.length))
				{/*nop just running the stream through the digest */
				}
			}
		}

		return digest.digest();

	}

	//	Securely delete only if machine is an appliance AND is running in FIPS mode
	//	Else, delete as normal
	public static final synchronized boolean deleteFile(File file)
	{
		// deleteFile calls deleteRecursively for directories, and deleteMatching calls deleteFile
		// for files. The lock on the class is reentrant, so the recursion does not block itself.
		boolean result = false;
		boolean fileDeleted = false;
		try
		{
			// This holds whether the file existed at the start. A failure is logged only for a
			// file that existed.
			fileDeleted = file.exists();
			if(file.isDirectory())
			{
				result = deleteRecursively(file);
			}
			else if (!fileDeleted)
			{
				result = file.delete();
			}
			else if (SystemUtil.isAppliance() && FipsManager.getInstance().isFipsMode())
			{
				try
				{
					result = CUtils.deleteFile(file);
				}
				catch (Exception x)
				{
					logger.warning("FU_ERROR_SECURE_DELETING_FILE", new String[]{file.getAbsolutePath()}, x);
					// If the CUtils call throws, a plain delete is still attempted.
					result = file.delete();
				}
			}
			else
			{
				result = file.delete();
			}
		}
		catch (Exception e)
		{
			logger.warning("FU_ERROR_DELETING_FILE", new String[]{file.getAbsolutePath()}, e);
		}
		if (!result && fileDeleted)
		{
			logger.info("FU_COULD_NOT_DELETE_FILE", new String[]{file.getAbsolutePath()});
		}
		return result;
	}

	public static void addEntry(ZipOutputStream zos, String sBaseDir, String name) throws IOException
	{

		File entry = null;
		FileInputStream fis = null;

		// Entry names are built with File.separator, so on Windows they hold backslashes. unzip
		// converts those back on systems that use '/'.
		entry = new File(sBaseDir + File.separator + name);
		if (entry.exists())
		{
			if (entry.isDirectory())
			{
				if (logger.isFinerEnabled())
				{
					logger.finer("Adding directory: " + entry.getCanonicalPath() + "(entry: " + name + File.separator
							+ ")");

				}

				// add an entry for the directory
				ZipEntry zipEntry = new ZipEntry(name + File.separator);
				zos.putNextEntry(zipEntry);
				zos.closeEntry();
				String[] entries = entry.list();
				if (entries != null)
				{
					for (String entryName : entries)
					{
						addEntry(zos, sBaseDir, name + File.separator + entryName);
					}

				}
			}
			else
			{
				if (logger.isFinerEnabled())
				{
					logger.finer("Adding file: " + entry.getCanonicalPath() + "(entry: " + name + ")");
				}

				fis = new FileInputStream(entry);
				try
				{
					zos.putNextEntry(new ZipEntry(name));
					StreamUtils.copy(fis, zos);
					zos.closeEntry();
				}
				finally
				{
					if (fis != null)
					{
						fis.close();
					}

				}
			}
		}

	}

	public static void extractZip(File exportDir, String prefix, String suffix, ZipFile zf, boolean overwrite)
			throws IOException
	{
		// Two passes are made. The first creates every directory, whatever the prefix and suffix,
		// so the files written in the second pass find their parents regardless of entry order.
		Enumeration entries = zf.entries();
		while (entries.hasMoreElements())
		{
			final ZipEntry entry = (ZipEntry) entries.nextElement();
			final String name = entry.getName();

			if (entry.isDirectory())
			{
				File dir = entryFile(new File(exportDir + File.separator), new File(exportDir + File.separator + name));
				if (dir.exists())
				{

					if (logger.isFinerEnabled())
					{
						logger.finer("Directory already exists: " + dir.getCanonicalPath());
					}

				}
				else
				{
					if (logger.isFinerEnabled())
					{
						logger.finer("Creating directory: " + dir.getCanonicalPath());
					}

					dir.mkdirs();
				}
			}
		}

		entries = zf.entries();
		while (entries.hasMoreElements())
		{
			final ZipEntry entry = (ZipEntry) entries.nextElement();

			final String name = entry.getName();

			File file = entryFile(new File(exportDir + File.separator), new File(exportDir + File.separator + name));

			InputStream is = zf.getInputStream(entry);

			if (!entry.isDirectory())
			{

				final String filename = file.getName();
				// Only the last name component is tested.
				boolean doWrite = matchesPrefix(prefix, filename) && matchesSuffix(suffix, filename);

				if (doWrite)
				{
					if (file.exists())
					{
						writeIfAllowed(overwrite, is, file);
					}
					else
					{
						if (logger.isFinerEnabled())
						{
							logger.finer("Writing file: " + file.getCanonicalPath());
						}

						writeStream(file, is);
					}
				}
				else
				{
					if (logger.isFinerEnabled())
					{
						logger.finer("Not writing file: " + file.getCanonicalPath() + " (file does not match)");
					}

				}
			}
		}
	}

	private static boolean matchesSuffix(String suffix, final String filename)
	{
		// A null or whitespace-only suffix matches every name.
		return suffix == null || suffix.trim().isEmpty() || filename.endsWith(suffix);
	}

	private static boolean matchesPrefix(String prefix, final String filename)
	{
		return prefix == null || prefix.trim().isEmpty() || filename.startsWith(prefix);
	}

	public static void writeIfAllowed(boolean overwrite, InputStream is, File file) throws IOException
	{
		if (overwrite)
		{

			if (logger.isFinerEnabled())
			{
				logger.finer("Overwriting file: " + file.getCanonicalPath());
			}

			writeStream(file, is);
		}
		else
		{

			if (logger.isFinerEnabled())
			{
				logger.finer("Not overwriting file: " + file.getCanonicalPath());
			}

		}
	}

	public static String formatSize(final long theBytes)
	{
		// The sign is kept in the value. Long.MIN_VALUE stays negative under Math.abs and so takes
		// the first unit in order.
		final BinaryDataUnit bestUnit = pickUnit(Math.abs(theBytes));

		final double value = ((double)theBytes) / ((double)bestUnit.toBytes(1));

		// Byte counts are shown without decimals.
		final String format = bestUnit == BinaryDataUnit.BYTES ? "%.0f %s" : "%.1f %s";
		final String units = bestUnit == BinaryDataUnit.BYTES ? "bytes" : bestUnit.getShortName();

		return String.format(format, value, units);
	}

	public static double sizeInUnit(final long theBytes)
	{
		final BinaryDataUnit bestUnit = pickUnit(Math.abs(theBytes));

		return ((double)theBytes) / ((double)bestUnit.toBytes(1));
	}

	// the first unit in which the value is below 1024, or bytes
	private static BinaryDataUnit pickUnit(final long theBytes)
	{
		for (BinaryDataUnit unit : BinaryDataUnit.values())
		{
			final long unitBytes = unit.toBytes(1);
			// Units whose byte size is not positive are skipped.
			if (unitBytes > 0 && theBytes / unitBytes < 1024)
				return unit;
		}

		return BinaryDataUnit.BYTES;
	}

	private static final int RETRY_LIMIT = 3;

	public static final int BUFFER_SIZE = ((int) BinaryDataUnit.KILOBYTES.toBytes(8));

	public static final String GZIP_EXTENSION = "gz";
	public static final String ZIP_EXTENSION = "zip";

	public static final File TEMP_DIR = new File(System.getProperty("java.io.tmpdir"));

	private static int counter = 1;

	public static final boolean VERBOSE = false;

	private static Random random;
	private static final TypedLogger logger;
	static
	{
		try
		{
			// If this fails for any reason, a plain Random is used instead.
			random = SecureRandom.getInstance("SHA1PRNG", "SUN");
		}
		catch (Exception ee)
		{
			random = new Random();
		}
		logger = LoggingManager.getInstance().getSystemLogger();
	}

	public static final boolean haveSameContent(File a, File b) throws IOException
	{
		boolean result = false;
		// Comparing lengths first avoids reading both files when they differ. Two missing files
		// compare equal because both reads give null. An empty file and a missing file both have
		// length 0 but differ, since byte[0] is not null.
		if (a.length() == b.length())
		{
			result = Arrays.equals(readBytes(a), readBytes(b));
		}
		return result;
	}

	/**
	 * copies a file ensuring all parent directories exist.
	 * @param source the file to copy.
	 * @param target the result.
	 * @throws IOException if accessing the fails.
	 */
	public static final void copyWithParents(File source, File target) throws IOException
	{
		if (target.exists())
		{
			target.delete();
		}
		File parent = target.getParentFile();
		if (!parent.exists())
		{
			parent.mkdirs();
		}

		try (InputStream in = new FileInputStream(source))
		{
			try (OutputStream out = new FileOutputStream(target))
			{
				StreamUtils.copy(in, out);
			}
		}

		// The copy gets the current time, not the source's modification time.
		target.setLastModified(System.currentTimeMillis());
	}

	public static final File createTempFile(final String prefix, final String ext) throws IOException
	{
		return createTempFileIn(prefix, ext, TEMP_DIR);
	}

	public static final File createTempFileIn(final String prefix, final String ext, final File dir) throws IOException
	{
		// This mirrors the three-character minimum of File.createTempFile. A null ext gives
		// ".tmp". Otherwise ext is used verbatim, so the caller supplies the dot.
		if (prefix.length() < 3)
		{
			throw new IllegalArgumentException("Prefix string too short");
		}

		String suffix = null;

		if (ext == null)
		{
			suffix = ".tmp";
		}
		else
		{
			suffix = ext;
		}

		File result = null;

		// pick random names until one does not exist yet
		do
		{
			int rand = random.nextInt();
			// Math.abs(Integer.MIN_VALUE) stays negative, so that value is mapped to 0 and a name
			// never gets a '-'.
			rand = (rand == Integer.MIN_VALUE ? 0 : Math.abs(rand));

			String filename = prefix + rand + suffix;

			result = new File(dir, filename);
		}
		while (result.exists());

		result.createNewFile();

		return result;

	}

	public static final String insertBeforeExtension(String base, final String name)
	{
		if (StringUtils.isEmpty(name))
			return base;

		final StringBuilder result = new StringBuilder(base);
		final int lastDot = base.lastIndexOf(".");

		// For example, "report.txt" with "_v2" gives "report_v2.txt". A name without a dot gets
		// the text appended.
		if(lastDot >= 0)
			result.insert(lastDot, name);
		else
			result.append(name);

		return result.toString();
	}

	public static final String replaceExtension(String base, final String ext)
	{
		if (base == null)
		{
			throw new NullPointerException();
		}

		if (StringUtils.isEmpty(ext))
		{
			return base;
		}

		final StringBuilder result = new StringBuilder(base);
		final int lastDot = base.lastIndexOf(".");
		// The last extension is replaced, so "a.tar.gz" with "zip" gives "a.tar.zip". The dot is
		// always added, so ext is given without one.
		if (lastDot >= 0)
		{
			result.delete(lastDot, result.length());
		}
		result.append(".");
		result.append(ext);
		return result.toString();
	}

	public static File[] listFilesMatching(final File dir, final String include, final String exclude)
	{
		// This keeps names that start with include and end with exclude. It returns null when dir
		// is not a directory.
		return dir.listFiles((file, name) -> name.startsWith(include) && name.endsWith(exclude));
	}

	public static FileTime getCreationTime(final Path path) throws IOException
	{
		// On file systems that keep no creation time, the value may be the last-modified time.
		return Files.readAttributes(path, BasicFileAttributes.class).creationTime();
	}

	public static String changeExtension(File file, String extension)
	{
		String filename = file.getName();

		// The first dot counts here, unlike stripExtension, so "a.tar.gz" with "zip" gives
		// "a.zip". An empty extension makes charAt throw.
		int pos = filename.indexOf('.');

		String basename;
		if (pos == -1)
			basename = filename;
		else
			basename = filename.substring(0, pos);

		// The extension is accepted with or without its leading dot.
		String sep = extension.charAt(0) == '.' ? "" : ".";

		return basename + sep + extension;
	}
}
