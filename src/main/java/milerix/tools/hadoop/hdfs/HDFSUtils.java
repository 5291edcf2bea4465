package milerix.tools.hadoop.hdfs;

import com.google.common.base.Throwables;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConstants;
import milerix.tools.hadoop.conf.IWConfiguration;
import milerix.tools.security.authentication.AuthenticationUtil;
import milerix.tools.utils.ByteUtils;
import milerix.tools.utils.IngestionFileSystemUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileChecksum;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.io.Writable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HDFSUtils {

	private static Logger logger = LoggerFactory.getLogger(HDFSUtils.class.getName());

	/*
	 * Copies a directory onto another through the hadoop shell. The
	 * destination is recreated before copying.
	 */
	public static boolean copyDir(String jobId, Path source, Path dest,
			FileSystem fs) throws IOException {
		// The destination is deleted and recreated empty before the copy, so anything already
		// there is lost even if the shell copy then fails.
		if (fs.exists(dest)) {
			fs.delete(dest, true);
		}
		fs.mkdirs(dest);
		// Both paths are single-quoted so spaces or shell metacharacters in them reach the hadoop
		// command as literal arguments.
		String cmd = "hadoop fs -cp " + shellQuote(source.toString()) + " "
				+ shellQuote(dest.toString());
		// The ticket command is joined with ';', so bash runs it before the copy in the same shell
		// session.
		if (AuthenticationUtil.isKerberosEnabled()) {
			cmd = AuthenticationUtil.getDefaultKerberosTicketInitCommand() + ";" + cmd;
		}
		try {
			logger.debug("Executing Cmd: " + cmd);

			 // Running through bash -c lets the combined ticket-plus-copy string run as one shell
			 // line.
			 ProcessBuilder pb = new ProcessBuilder("bash", "-c", cmd);
			 pb.redirectErrorStream(true);
			 Process process = pb.start();
			 // Standard output, with the error stream merged in, is drained before waitFor so the
			 // child cannot block on a full pipe.
			 StringBuilder out = new StringBuilder();
		        BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
		        try {
		        String line = null;
		        while ((line = br.readLine()) != null) {
		           out.append(line).append('\n');
		           logger.debug("CmdOutput: " + line);
		        }
		        } finally {
		           br.close();
		           process.getOutputStream().close();
		        }
			// The result reflects only the exit code of the bash process, which is the exit code
			// of the last command in the line, the copy; any exception inside the try, including
			// an interrupt during waitFor, yields false instead of propagating.
			return process.waitFor() == 0 ? true : false;
		} catch (Exception e) {
			logger.error("Error while copying : \n" + Throwables.getStackTraceAsString(e));
			return false;
		}
	}

	// Wraps a value in single quotes so the shell passes it as one literal argument
	private static String shellQuote(String value) {
		// Each embedded quote closes the quoted run, adds an escaped quote and reopens it; for
		// example a'b becomes 'a'\''b'.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	public static void copyFromLocal(Path source, Path dest, FileSystem fs)
			throws IOException {
		logger.debug("copying file: " + source.getName()
				+ " from local to HDFS  : " + dest.getName());
		// The first argument false keeps the local source file after the copy.
		fs.copyFromLocalFile(false, source, dest);
	}

	public static void copyToLocal(Path source, Path dest, FileSystem fs)
			throws IOException {
		logger.debug("copying file: " + source.getName()
				+ " from HDFS to Local  : " + dest.getName());
		// The first argument false keeps the source file in the file system after the copy.
		fs.copyToLocalFile(false, source, dest);
	};

	/**
	 * The whole file is read with the platform default charset, and every line gets a trailing
	 * '\n'. CRLF endings therefore become LF, a final newline is always present, and an empty file
	 * gives "".
	 */
	public static String readFileAsString(FileSystem fs, Path path)
			throws IOException {
		InputStream in = fs.open(path);
		BufferedReader rdr = new BufferedReader(new InputStreamReader(in));
		String line = null;
		StringBuilder sb = new StringBuilder();
		try {
			while ((line = rdr.readLine()) != null) {
				sb.append(line);
				sb.append("\n");
			}
		} finally {
			rdr.close();
		}
		return sb.toString();

	}

	public static String readFirstLine(FileSystem fs, Path path)
			throws IOException {
		InputStream in = fs.open(path);
		BufferedReader rdr = new BufferedReader(new InputStreamReader(in));
		// Returns null when the file is empty.
		String line = rdr.readLine();
		rdr.close();
		in.close();
		return line;
	}

	public static List<String> readLines(FileSystem fs, Path path) throws IOException {
		InputStream in = null;
		List<String> lines = new ArrayList<String>();
		try {
			in = fs.open(path);
			// Uses the platform default charset; the empty list created above is only a
			// placeholder that this result replaces.
			lines = IOUtils.readLines(in);
			return lines;
		} finally {
			if(in != null) {
				in.close();
			}
		}
	}

	/**
	 * Returns false if src is missing or any directory or file step fails; copying stops at the
	 * first failure and leaves a partial copy. When dst already exists and overwrite is false, the
	 * files are copied into it alongside its current contents.
	 */
	public static boolean recursiveCopy(final Path src, final Path dst,
			final FileSystem fs, boolean overwrite) throws IOException {
		// Create the destination path if it does not exist
		if (!fs.exists(src))
			return false;
		else if (!fs.exists(dst)) {
			if (!fs.mkdirs(dst))
				return false;
		} else {
			// Deleting and recreating dst makes it empty, so the nested calls that pass overwrite
			// on always find their subdirectories absent.
			if (overwrite) {
				if (!fs.delete(dst, true) || !fs.mkdirs(dst))
					return false;
			}
		}

		boolean status; // whether the last copy operation was successfull
		for (FileStatus file : fs.listStatus(src)) {
			if (file.isDirectory()) {
				status = recursiveCopy(file.getPath(),
						new Path(dst, file.getPath().getName()), fs, overwrite);
			} else {
				// The source file is copied into the directory dst, and the source is kept because
				// deleteSource is false.
				status = FileUtil.copy(fs, file.getPath(), fs, dst, false,
						fs.getConf());
			}
			if (!status) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Mirrors the directory tree of src under dst, but each file is renamed to filePrefix plus a
	 * random UUID. Original file names are lost, and repeated runs never collide. A missing src is
	 * a silent no-op, and underscore-named files are copied too.
	 */
	public static void recursiveCopy(final Path src, final Path dst,
			final FileSystem fs, String filePrefix)
			throws FileNotFoundException, IOException {
		// Create the destination path if it does not exist
		if (!fs.exists(src))
			return;
		else if (!fs.exists(dst)) {
			fs.mkdirs(dst);
		}

		for (FileStatus file : fs.listStatus(src)) {
			if (file.isDirectory()) {
				recursiveCopy(
						file.getPath(),
						new Path(dst + "/" + file.getPath().getName()),
						fs, filePrefix);
			} else {
				Path destinationFile = new Path(dst.toString() + "/"
						+ filePrefix + UUID.randomUUID());
				FileUtil.copy(fs, file.getPath(), fs, destinationFile, false,
						fs.getConf());
			}
		}
	}

	
	/**
	 * Defaults to move mode, so source files are renamed into dst rather than copied.
	 */
	public static void recusriveDirMerge(Path src, Path dst,
			final FileSystem fs, String filePrefix, String jobId, String jobType) throws FileNotFoundException, IOException {
		recusriveDirMerge(src, dst, fs, filePrefix, jobId, jobType, true);
	}
	
	/**
	 * Merges the tree of src into dst, creating missing directories and giving each file the name
	 * filePrefix plus its original name. Files that already exist at the destination are skipped
	 * and, in move mode, remain in the source. A failed rename or copy throws after earlier files
	 * have already been moved.
	 */
	public static void recusriveDirMerge(final Path src, final Path dst,
			final FileSystem fs, String filePrefix, String jobId, String jobType,
			boolean move) throws FileNotFoundException,
			IOException {
		logger.info("Merging " + src + " and " + dst + " .");
		// Create the destination path if it does not exist
		if (!fs.exists(src))
			return;
		else if (!fs.exists(dst)) {
			fs.mkdirs(dst);
		}

		for (FileStatus file : fs.listStatus(src)) {
			if (file.isDirectory()) {
				recusriveDirMerge(
						file.getPath(),
						new Path(dst + "/" + file.getPath().getName()),
						fs, filePrefix, jobId, jobType, move);
			} else {
				// Files whose names start with an underscore are neither moved nor copied.
				if (file.getPath().getName().startsWith("_")) {
					continue;
				}
				Path destinationFile = new Path(dst.toString() + "/"
						+ filePrefix + file.getPath().getName());
				// An existing destination file is never overwritten; with prefix "p_", the source
				// file x goes to dst/p_x only if dst/p_x is absent.
				if (!fs.exists(destinationFile)) {
					if (move) {
						logger.info("Moving " + file.getPath().toString()
								+ " and " + destinationFile.toString() + " .");

						if (!fs.rename(file.getPath(), destinationFile)) {
							throw new IWException(
									"recursive move failed. Source left in inconsistent state. Please restore the source dir "
											+ src);
						}
					} else {
						if (!FileUtil.copy(fs, file.getPath(), fs,
								destinationFile, false, fs.getConf())) {
							throw new IWException(
									"recursive move failed. Source left in inconsistent state. Please restore the source dir "
											+ src);
						}
					}

				}
			}
		}
	}

	/**
	 * Logs the file lists of both trees; because getFilesRecursive is used, underscore files are
	 * omitted and a missing path contributes no entries.
	 */
	public static void print(Path src, Path dst, FileSystem fs)
			throws FileNotFoundException, IOException {
		StringBuffer sb = new StringBuffer();
		List<Path> srcList = getFilesRecursive(src, fs);
		sb.append(" Before : source files \n");
		for (Path path : srcList) {
			sb.append(path.toString() + " \n");
		}
		sb.append(" Before :dest files \n");
		List<Path> destList = getFilesRecursive(dst, fs);
		for (Path path : destList) {
			sb.append(path.toString() + " \n");
		}
		logger.info(sb.toString());
	}

	/**
	 * Deletes every child of path but keeps path itself; listStatus fails if path does not exist.
	 */
	public static void cleanUp(FileSystem fs, Path path)
			throws FileNotFoundException, IOException {
		for (FileStatus file : fs.listStatus(path)) {
			fs.delete(file.getPath(), true);
		}
	}

	public static void recursiveDelete(Path path, FileSystem fs,
			String startsWith) throws IOException {
		if (!fs.exists(path)) {
			return;
		}
		// Every name starts with the empty string, so this guard stops an empty or null prefix
		// from deleting every file in the tree.
		if (startsWith == null || startsWith.isEmpty()) {
			return;
		}
		for (FileStatus file : fs.listStatus(path)) {
			if (file.isDirectory()) {
				recursiveDelete(file.getPath(), fs, startsWith);
			} else if (file.getPath().getName().startsWith(startsWith)) {
				// Only matching files are deleted; directories are kept even when emptied.
				fs.delete(file.getPath(), false);
			}
		}
	}

	public static void setMinimalPermissionsAndOwnership(String folderPath, String owner)
			throws FileNotFoundException, IllegalArgumentException, IOException {
		final FileSystem fs =IngestionFileSystemUtil.getFileSystem(folderPath);
		// Permission rwx for the owner and nothing for group or others, i.e. 700.
		FsPermission fp = new FsPermission(FsAction.ALL, FsAction.NONE,
				FsAction.NONE);
		setPermissionAndOwnership(fs, folderPath, fp, owner);
	}

	/**
	 * Sets owner and permission on path and recursively on every subdirectory; plain files inside
	 * are not visited, so their owner and permission stay as they were. A missing path is a silent
	 * no-op.
	 */
	public static void setPermissionAndOwnership(FileSystem fs, String path,
			FsPermission fp, String owner) throws FileNotFoundException,
			IllegalArgumentException, IOException {
		Path p = new Path(path);
		if (fs.exists(p)) {
			// A null group leaves the existing group unchanged.
			fs.setOwner(p, owner, null);
			fs.setPermission(p, fp);
			FileStatus[] status = fs.listStatus(p);
			for (int i = 0; i < status.length; i++) {
				if (fs.isDirectory(status[i].getPath())) {
					setPermissionAndOwnership(fs, status[i].getPath()
							.toString(), fp, owner);
				}
			}
		}
	}

	/**
	 * Depth-first search in listStatus order for the first file whose name does not start with an
	 * underscore. It throws FileNotFoundException when path is missing or its whole subtree has no
	 * such file.
	 */
	public static Path recusiveFirstFileSearch(Path path, final FileSystem fs)
			throws IOException {
		if (!fs.exists(path)) {
			throw new FileNotFoundException("Path " + path + " does not exist");
		}
		for (FileStatus file : fs.listStatus(path)) {
			if (file.isDirectory()) {
				// A subdirectory without a qualifying file throws, and catching that lets the
				// search go on with the next sibling.
				try {
					return recusiveFirstFileSearch(file.getPath(), fs);
				} catch (FileNotFoundException e) {
					// no file in this subdirectory, keep searching
				}
			} else {
				if (file.getPath().getName().startsWith("_")) {
					continue;
				} else {
					return file.getPath();
				}
			}
		}
		throw new FileNotFoundException("Path " + path + " has no files");
	}

	/**
	 * Counts every child, including directories and underscore files; a missing path makes
	 * listStatus throw.
	 */
	public static boolean isEmpty(Path path, FileSystem fs)
			throws FileNotFoundException, IOException {
		FileStatus[] files = fs.listStatus(path);
		if (files.length == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns every file path under the tree, omitting files whose names start with an underscore
	 * while still descending into underscore-named directories. A missing path gives an empty
	 * list.
	 */
	public static List<Path> getFilesRecursive(Path path, FileSystem fs)
			throws FileNotFoundException, IOException {
		List<Path> paths = new ArrayList<Path>();
		if (!fs.exists(path)) {
			return paths;
		}
		for (FileStatus file : fs.listStatus(path)) {
			if (file.isDirectory()) {
				paths.addAll(getFilesRecursive(file.getPath(), fs));
			} else {
				if (file.getPath().getName().startsWith("_")) {
					continue;
				} else {
					paths.add(file.getPath());
				}
			}
		}
		return paths;
	}

	public static List<Path> getFilesRecursive(String path, FileSystem fs)
			throws FileNotFoundException, IOException {
		return getFilesRecursive(new Path(path), fs);
	}

	/**
	 * If no dir structure exists returns true
	 * If no file exists returns true
	 */
	public static boolean hasZeroFiles(Path path, FileSystem fs)
			throws FileNotFoundException, IOException {
		if (!fs.exists(path)) {

			return true;
		}
		FileStatus[] files = fs.listStatus(path);
		// First pass: any non-underscore file directly in this directory ends the search with
		// false before any subdirectory is visited.
		for (FileStatus file : files) {
			if (file.isDirectory()) {
				
			} else {
				if (file.getPath().getName().startsWith("_")) {
					continue;
				} else {
					return false;
				}
			}
		}
		boolean hasNoFiles = true;
		for (FileStatus file : files) {
			if (file.isDirectory()) {
				// The recursive call is evaluated before the && so every subdirectory is still
				// checked after one returns false; for example, a directory holding only an
				// underscore file and an empty subdirectory yields true.
				hasNoFiles = hasZeroFiles(file.getPath(), fs) && hasNoFiles;
			} else {
				
			}
		}
		return hasNoFiles;
	}

	/**
	 * Greedily packs files in listing order into batches whose summed length stays within
	 * batchSizeLimit. With limit 100 and sizes 60, 30, 50 the result is [60, 30] and [50]. An
	 * empty tree yields one empty batch, and a file larger than the limit throws.
	 */
	public static List<List<Path>> createBatches(FileSystem fs, Path parent,
			long batchSizeLimit) throws FileNotFoundException, IOException {
		List<Path> paths = getFilesRecursive(parent, fs);
		long batchSize = 0;
		List<List<Path>> batches = new ArrayList<List<Path>>();
		batches.add(new ArrayList<Path>());
		for (Path path : paths) {
			FileStatus status = fs.getFileStatus(path);
			long size = status.getLen();
			if (size > batchSizeLimit) {
				throw new IWException("Single file " + path
						+ " is greater than the batch size limit");
			}
			// A file of exactly the limit still fits when the current batch is empty, since 0 +
			// 100 is not greater than 100.
			if (batchSize + size > batchSizeLimit) {
				batches.add(new ArrayList<Path>());
				batchSize = 0;
			}
			batches.get(batches.size() - 1).add(path);
			batchSize += size;
		}
		return batches;
	}

	/**
	 * Same greedy packing as the tree version, but the batch order follows the iteration order of
	 * the given Set. No underscore filter is applied, and each path must exist.
	 */
	public static List<List<Path>> createBatches(FileSystem fs,
			Set<Path> paths, long batchSizeLimit) throws FileNotFoundException,
			IOException {
		long batchSize = 0;
		List<List<Path>> batches = new ArrayList<List<Path>>();
		batches.add(new ArrayList<Path>());
		for (Path path : paths) {
			FileStatus status = fs.getFileStatus(path);
			long size = status.getLen();
			if (size > batchSizeLimit) {
				throw new IWException("Single file " + path
						+ " is greater than the batch size limit");
			}
			if (batchSize + size > batchSizeLimit) {
				batches.add(new ArrayList<Path>());
				batchSize = 0;
			}
			batches.get(batches.size() - 1).add(path);
			batchSize += size;
		}
		return batches;
	}

	/**
	 * Fills writable from bytes through its readFields method and returns the same byte array that
	 * was passed in.
	 */
	public static byte[] deserialize(Writable writable, byte[] bytes)
			throws IOException {
		ByteArrayInputStream in = new ByteArrayInputStream(bytes);
		DataInputStream dataIn = new DataInputStream(in);
		writable.readFields(dataIn);
		dataIn.close();
		return bytes;
	}

	/**
	 * Captures whatever writable.write emits into a fresh byte array.
	 */
	public static byte[] serialize(Writable writable) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(out);
		writable.write(dataOut);
		dataOut.close();
		return out.toByteArray();
	}

	/**
	 * Looks only at immediate children; a missing path gives false.
	 */
	public static boolean hasSubDirs(Path path, FileSystem fs)
			throws IOException {
		if (!fs.exists(path)) {
			return false;
		}
		FileStatus[] files = fs.listStatus(path);
		for (FileStatus file : files) {
			if (file.isDirectory()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates under destination a directory for each subdirectory of source, recursively, without
	 * copying any files; source must exist for listStatus to succeed.
	 */
	public static void replicateDirStructure(Path source, Path destination,
			final FileSystem fs) throws FileNotFoundException, IOException {
		FileStatus[] paths = fs.listStatus(source);
		for (FileStatus fileStatus : paths) {
			if (fileStatus.isDirectory()) {
				Path destinationPath = new Path(destination.toString() + "/"
						+ fileStatus.getPath().getName());
				if (!fs.exists(destinationPath)) {
					fs.mkdirs(destinationPath);
				}
				replicateDirStructure(fileStatus.getPath(), destinationPath,
						fs);
			}
		}
	}

	public static void replicateDirStructure(String source, String destination,
			final FileSystem fs) throws FileNotFoundException,
			IllegalArgumentException, IOException {
		replicateDirStructure(new Path(source), new Path(destination), fs);
	}

	/**
	 * Sums file lengths in bytes across the tree, excluding underscore files.
	 */
	public static long getTotalSize(Path path, FileSystem fs)
			throws FileNotFoundException, IOException {
		List<Path> paths = getFilesRecursive(path, fs);
		long totalSize = 0;
		for (Path p : paths) {
			FileStatus status = fs.getFileStatus(p);
			totalSize += status.getLen();
		}
		return totalSize;
	}

	/**
	 * Sums lengths of exactly the given paths, with no underscore filter; each path must exist.
	 */
	public static long getTotalSize(Set<Path> paths, FileSystem fs)
			throws FileNotFoundException, IOException {
		long totalSize = 0;
		for (Path p : paths) {
			FileStatus status = fs.getFileStatus(p);
			totalSize += status.getLen();
		}
		return totalSize;
	}

	/**
	 * Replaces dest with source by renaming. dest is deleted first, so if the rename fails the
	 * previous dest is already gone.
	 */
	public static void move(final Path source, final Path dest,
			final FileSystem fs) throws IOException {
		delete(dest, fs);
		// Creates the parent of dest so the rename has an existing directory to land in.
		fs.mkdirs(dest.getParent());
		try {
			boolean renameSuccess = fs.rename(source, dest);
			if (!renameSuccess) {
				throw new IWException("Couldn't move "
						+ source.toString() + " to " + dest.toString());
			}
		} catch (Exception ex) {
			// The catch also receives the IWException thrown just above, so a false rename
			// surfaces wrapped in a second IWException with the same message.
			throw new IWException("Couldn't move " + source.toString()
					+ " to " + dest.toString(), ex);
		}
	}

	/**
	 * A missing path is a no-op; a delete that reports false raises IWException.
	 */
	public static void delete(final Path path, final FileSystem fs)
			throws IOException {
		if (fs.exists(path)) {
			boolean status = fs.delete(path, true);
			if (!status) {
				throw new IWException("Cannot delete path "
						+ path.toString());
			}
		}
	}
	
	/**
	 * Resolves the file system from the path string itself before deleting.
	 */
	public static void delete(String stringPath) throws IOException {
		Path path = new Path(stringPath);
		final FileSystem fs = IngestionFileSystemUtil.getFileSystem(stringPath);
		delete(path, fs);
	}
	
	/**
	 * Resolves the file system from the path string; the boolean result of mkdirs is ignored.
	 */
	public static void mkdirs(String stringPath) throws IOException {
		logger.info("Creating hdfs directory " + stringPath);
		Path path = new Path(stringPath);
		final FileSystem fs = IngestionFileSystemUtil.getFileSystem(stringPath);
		fs.mkdirs(path);
	}

	/**
	 * Replicates the directory structure between two fixed local paths on the default file system.
	 */
	public static void main(String args[]) throws IOException,
			NoSuchMethodException, SecurityException {
		final FileSystem fs = IngestionFileSystemUtil.getDefaultFileSystem();
		Path src = new Path("/Users/sampleuser/Desktop/trivia");
		Path target = new Path("/Users/sampleuser/Desktop/trivia2");
		replicateDirStructure(src, target, fs);
	}

	/**
	 * Computes a change-detection value for a file. The branch is chosen by the configured default
	 * URI of fs, not by the scheme of path.
	 */
	public static byte[] getFileCheckSum(Path path, FileSystem fs)
			throws IOException {
		URI uri = FileSystem.getDefaultUri(fs.getConf());
		try {
			if (new URI("file:///").equals(uri)) {
				logger.info("calculating checksum for local path" + path.toString());
				// Strips the first "file:" from the path string so java.io.File gets a plain path,
				// e.g. file:/tmp/a becomes /tmp/a, then computes the CRC32 of its contents.
				return ByteUtils.longToBytes(FileUtils.checksumCRC32(new File(path.toString().replaceFirst("file:", ""))));
			} else {
				logger.info("calculating checksum for hdfs path" + path.toString());
				if (IWConstants.modified_time_as_cksum) {
					// The modification time stands in for the checksum, so touching a file changes
					// the value even when its bytes are unchanged.
					return ByteUtils.longToBytes(fs.getFileStatus(path).getModificationTime());
				}
				FileChecksum cksum = fs.getFileChecksum(path);
				// A file system that returns no checksum triggers an error asking for
				// modified_time_as_cksum to be enabled.
				if(cksum == null) {
					throw new IWException("Class " + fs.getClass() + " does not implement the cksum function. Please change the global config 'modified_time_as_cksum' to true and run the job again");
				}
				return fs.getFileChecksum(path).getBytes();
			}
		} catch (URISyntaxException e) {
			throw new IWException(e);
		}
	}
	
	/**
	 * Wraps the checked IOException in the unchecked IWException so callers need no throws clause.
	 */
	public static boolean exists(FileSystem fs, Path path)  {
		try {
			return fs.exists(path);
		} catch (IOException e) {
			throw new IWException(e);
		}
	}

	@Deprecated
	public static FileSystem getFs() {
		return getFs(new Configuration());
	}
	
	@Deprecated
	public static FileSystem getFs(Configuration conf) {
		try {
			// Returns the file system named by fs.defaultFS in conf.
			return FileSystem.get(conf);
		} catch (IOException e) {
			throw new IWException(e);
		}
	}

	public static Set<String> getSubDirs(String parentPath) throws IOException {
		FileSystem fs = IngestionFileSystemUtil.getFileSystem(parentPath);
        Path path = new Path(parentPath);
        logger.trace("  location: {}", parentPath);
        List<Path> filesRecursive = getFilesRecursive(path, fs);
        List<String> partitionList = new ArrayList<>();
        for (Path file : filesRecursive) {
        	String parentPartition = file.getParent().toString();
        	// indexOf finds parentPath inside the fully qualified parent string, which may carry a
        	// scheme and authority, and the suffix after it becomes the relative partition.
        	String partition = parentPartition.substring(parentPartition.indexOf(parentPath) + parentPath.length());
        	logger.trace("Found partition directory: {}", parentPartition);
        	logger.trace("Relative path: {}", partition);
        	partitionList.add(partition);
        }
        return new HashSet<>(partitionList);
	}
	
	public static void copy(Path src, Path newPath, FileSystem fs, boolean deleteSource) throws IOException {
		FileUtil.copy(fs, src, fs, newPath, deleteSource, fs.getConf());
	}

	/**
	 * Moves the files of schemaApplied up into its parent with no prefix; the emptied source
	 * directories themselves remain.
	 */
	public static void moveDataToParent(Path schemaApplied, FileSystem fs, String jobId,
			String jobType) throws FileNotFoundException, IOException {
		recusriveDirMerge(schemaApplied, schemaApplied.getParent(), fs, "", jobId, jobType);
	}

	public static void overwriteLines(FileSystem fs, Path file, List<String> lines) throws IOException {
		OutputStream out = null;
		try {
			out = fs.create(file);
			// fs.create overwrites an existing file, and a null line ending makes commons-io use
			// the system line separator.
			IOUtils.writeLines(lines, null, out);
		} finally {
			if(out != null) {
				out.close();
			}
		}
	}
	
	public static FileSystem getLocalFileSystem() {
		Configuration localConf = getLocalConfiguration();
		try {
			return FileSystem.get(localConf);
        } catch (IOException e) {
        	throw new RuntimeException();
        }
	}
	
	public static  Configuration getLocalConfiguration() {
		Configuration local_conf =  IWConfiguration.getConf();
        local_conf.set("fs.defaultFS", "file:///");
        return local_conf;
	}

}
