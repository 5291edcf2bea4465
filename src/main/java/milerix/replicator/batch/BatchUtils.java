/*
 * Copies one file between Hadoop file systems with retries and checksum validation.
 * doCopyFileAction checks the source and the destination, then writes to a temporary path through
 * doCopy, copyToFile, copyBytes and readBytes. It compares a checksum chosen by the CksumStatus in
 * cksumInfo, then renames the temporary file into place and applies attributes and times. Reads go
 * through a ThrottledInputStream capped by a bandwidth given in megabytes per second.
 * getInMemCkSum computes a file's checksum by streaming it, and is also used to read a copied file
 * back for validation.
 */
package milerix.replicator.batch;

import com.google.common.annotations.VisibleForTesting;

import milerix.replicator.batch.hive.CksumStatus;
import milerix.replicator.common.FileAttribute;
import milerix.replicator.common.FsUtils;
import milerix.replicator.incremental.ReplicationUtils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileChecksum;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Options;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.tools.util.ThrottledInputStream;
import org.apache.hadoop.util.Progressable;

public class BatchUtils {
    private static final Log LOG = LogFactory.getLog(BatchUtils.class);
    /**
     * 4 * 1024 = 4096 bytes, used as the buffer size for create and append and as the length of
     * each read in copyBytes.
     */
    private final static int BUFFER_SIZE = 4 * 1024;

    /**
     * Returns null when the file was copied, otherwise a one-line message. A missing source, an
     * equal destination, a directory that cannot be made or a SKIPPED status return at once,
     * without retrying. An IOException is retried up to three times, and the last stack trace is
     * returned. Other exceptions, such as one for an unknown CksumStatus name, propagate to the
     * caller.
     */
    public static String doCopyFileAction(Configuration conf, SimpleFileStatus srcFileStatus, FileSystem srcFs,
                                          String destDir, FileSystem destFs, Path tmpDirPath,
                                          Progressable progressable, boolean forceUpdate, String identifierForCopied,
                                          boolean skipCrc, long bandwidth, EnumSet<FileAttribute> preserveAttributes,
                                          List<String> cksumInfo){
        // Only the IOException path decrements this count, since every other path returns or
        // throws.
        int retry = 3;
        String exceptionTraceString = null;
        while(retry > 0){
            try{
                Path sourceFilePath = new Path(srcFileStatus.getFullPath());
                if(!srcFs.exists(sourceFilePath)){
                    LOG.info("Src does not exist. " + srcFileStatus.getFullPath());
                    return "Src does not exist. " + srcFileStatus.getFullPath();
                }
                FileStatus sourceFileStatus = srcFs.getFileStatus(sourceFilePath);
                Path destFilePath = new Path(destDir, srcFileStatus.getFileName());
                // An existing destination that FsUtils.equalFiles judges equal to the source is
                // left alone; a differing one is dealt with after the copy.
                if(destFs.exists(destFilePath)){
                    FileStatus destFileStatus = destFs.getFileStatus(destFilePath);
                    if(FsUtils.equalFiles(srcFs, sourceFileStatus, destFs, destFileStatus,
                            conf.getBoolean("milerix.replicator.copy.sync_modified_times", true), conf)){
                        LOG.info("dst already exists. " + destFilePath.toString());
                        return "dst already exists. " + destFilePath.toString();
                    }
                }
                Path destParentPath = new Path(destDir);
                if(!destFs.exists(destParentPath)){
                    // If mkdirs returns false, the action ends with a message rather than a retry.
                    if(!destFs.mkdirs(destParentPath)){
                        LOG.info("Could not create directory: " + destDir);
                        return "Could not create directory: " + destDir;
                    }
                }
                Path tmpDestFilePath = null;
                // use.temp.path defaults to true; the name then includes identifierForCopied, the
                // file name and the current milliseconds, so attempts made in different
                // milliseconds get different names.
                if(conf.getBoolean("use.temp.path", true)){
                    tmpDestFilePath = new Path(tmpDirPath,
                            "__tmp__copy__file_" + identifierForCopied + "_"
                            + srcFileStatus.getFileName() + "." + System.currentTimeMillis());
                }
                else{
                    // Otherwise the temporary file sits beside the target as _<name>, and every
                    // attempt reuses that same name.
                    tmpDestFilePath = new Path(destDir, "_" + srcFileStatus.getFileName());
                }
                if(destFs.exists(tmpDestFilePath)){
                    destFs.delete(tmpDestFilePath, false);
                }

                // cksumInfo is read as [status name, checksum, modification time at checksum]; a
                // null or empty list means HDFS status.
                if(CollectionUtils.isEmpty(cksumInfo)){
                    cksumInfo = Arrays.asList(CksumStatus.HDFS.name());
                }
                // valueOf throws IllegalArgumentException for a name that is not a CksumStatus
                // constant, and because that is not an IOException it escapes the retry loop.
                CksumStatus cksumStatus = CksumStatus.valueOf(cksumInfo.get(0));
                long previouslyCalculatedCksum = 0L;

                Checksum checksum = null;
                if(CksumStatus.SKIPPED.equals(cksumStatus)){
                    exceptionTraceString = "cksum calculation failed";
                    LOG.warn(exceptionTraceString);
                    return exceptionTraceString;
                }else if (CksumStatus.HDFS.equals(cksumStatus)){
                    // With HDFS status, ChecksumNull reports 0 and previouslyCalculatedCksum stays
                    // 0, so the later comparison always passes. Validation is then left to
                    // compareCheckSums in doCopy when skipCrc is false.
                    checksum = new ChecksumNull();
                }else if(CksumStatus.IW.equals(cksumStatus)){
                    //skipping cksum calculation while copying
                    skipCrc = true;

                    // IW status needs at least three entries in cksumInfo. A source modified after
                    // the stored time has its checksum recomputed by streaming it: a modification
                    // time of 2000 against a stored 1500 recomputes, while 1500 uses the stored
                    // value.
                    long lastModifiedTimeNow = sourceFileStatus.getModificationTime();
                    long lastModifiedTimeAtCksumTime = Long.valueOf(cksumInfo.get(2));
                    if(lastModifiedTimeNow > lastModifiedTimeAtCksumTime){
                        //file has been modified, calculate cksum again
                        LOG.info(String.format("file %s has been modified since last checksum. Recalculating cksum!!", sourceFilePath));
                        previouslyCalculatedCksum = getChecksumFromThrottledInputStream(conf, sourceFileStatus, srcFs, bandwidth);
                    }
                    else{
                        previouslyCalculatedCksum = Long.valueOf(cksumInfo.get(1));
                    }
                    //in case of read back cksum validation, the cksum is read back from the copied file
                    if(readBackValidationEnabled(conf))
                        checksum = new ChecksumNull();
                    else
                        checksum = new CRC32();
                }else{
                    // Any other CksumStatus constant is rejected with an unchecked exception,
                    // which is not retried.
                    throw new RuntimeException("Unrecognizable checksum status option "+cksumStatus);
                }

                //the copy fails when the cksums do not match, indicating the file got corrupted during copy
                doCopy(sourceFileStatus, tmpDestFilePath, bandwidth, conf, preserveAttributes, false,
                        skipCrc, progressable, checksum);

                // For HDFS both sides are 0. For IW the expected value is compared with either the
                // CRC32 of the bytes read during the copy or, with read-back enabled, a checksum
                // streamed back from the temporary file.
                if(previouslyCalculatedCksum != getChecksumValue(checksum, conf, tmpDestFilePath, destFs, bandwidth, cksumStatus)){
                    throw new IOException(String.format("Chekcsums previous:%d and current:%d for file:%s dont match", previouslyCalculatedCksum, checksum.getValue(), sourceFileStatus.getPath().toString()));
                }

                // With forceUpdate, a destination that differs from the source is deleted first so
                // the rename can take its place. Without it the existing file stays, and if rename
                // then returns false, the IOException below uses up one retry.
                if(forceUpdate && destFs.exists(destFilePath)){
                    destFs.delete(destFilePath, false);
                    String comment = String.format("SUCCESS!. Destination file %s already exists and is different from corresponding source file. Overwriting as force update is on", destFilePath);
                    LOG.info(comment);
                }
                boolean renameSuccess = destFs.rename(tmpDestFilePath, destFilePath);
                if(!renameSuccess){
                    throw new IOException(String.format("Couldnt move %s to %s", tmpDestFilePath.toString(), destFilePath.toString()));
                }
                // Attributes are applied to the final path only after the rename, and setTimes
                // then gives it the source's modification and access times.
                ReplicationUtils.preserve(sourceFilePath, destFilePath, srcFs, destFs, conf, preserveAttributes);
                destFs.setTimes(destFilePath, sourceFileStatus.getModificationTime(), sourceFileStatus.getAccessTime());

                LOG.info(destFilePath.toString() + " file copied");
                // Progress is reported once per file, and only on success.
                progressable.progress();
                return null;
            }catch(IOException e){
                LOG.warn("Got an exception!", e);
                exceptionTraceString = "Got an exception!. " + ExceptionUtils.getStackTrace(e);
                //for disallowing any enter as part of this exception trace string
                exceptionTraceString = exceptionTraceString.replaceAll("[\r\n]+", "##");
                --retry;//decrement retry on failure only
            }
        }
        // Reached only after three IOExceptions, and returns the trace of the last one.
        return exceptionTraceString;
    }

    /**
     * Off by default; when on, the IW checksum is taken from the copied temporary file rather than
     * accumulated as CRC32 during the copy.
     */
    private static boolean readBackValidationEnabled(Configuration conf) {
        return conf.getBoolean("milerix.replication.encryption.zones.rb.cksum", false);
    }

    /**
     * For HDFS this returns ChecksumNull's 0. With read-back, the temporary file is streamed again
     * through getInMemCkSum. A non-null right side there is its error after three failed tries and
     * is thrown; otherwise the text before the first tab of the left side is parsed as the
     * checksum. In every other case it returns the CRC32 that readBytes filled during the copy.
     */
    private static long getChecksumValue(Checksum checksum, Configuration conf, Path tmpDestFilePath, FileSystem destFs, long bandwidth, CksumStatus cksumStatus) throws IOException {
        if(CksumStatus.HDFS.equals(cksumStatus)){
            //set default check sum here
            return checksum.getValue();
        }
        else if (readBackValidationEnabled(conf)) {
            //read back and validate the cksum
            Pair<String, String> pair = getInMemCkSum(conf, destFs.getFileStatus(tmpDestFilePath), destFs, bandwidth);
            if (pair.getRight() != null) {
                throw new IOException(pair.getRight());
            }
            return Long.valueOf(pair.getLeft().split("\t")[0]);
        } else {
            return checksum.getValue();
        }
    }

    /**
     * Writes the whole source over targetPath and then checks the byte count against the source's
     * current length. The file-system checksum check runs only for a non-empty copy with skipCrc
     * false, so it never runs for IW status, which forces skipCrc.
     */
    private static long doCopy(FileStatus sourceFileStatus, Path targetPath, long bandwidth, Configuration configuration, EnumSet<FileAttribute> fileAttributes, boolean append, boolean skipCrc, Progressable progressable, Checksum chk) throws IOException {
        FileSystem targetFS = targetPath.getFileSystem(configuration);
        LOG.debug("Copying " + sourceFileStatus.getPath() + " to " + targetPath);
        long bytesCopied = 0;
        LOG.debug("Target file path: " + targetPath);
        final Path sourcePath = sourceFileStatus.getPath();
        final FileSystem sourceFS = sourcePath.getFileSystem(configuration);
        // The source FileChecksum is fetched only when CHECKSUMTYPE is preserved; otherwise null
        // is passed on, and the target keeps its default checksum options.
        final FileChecksum sourceChecksum = fileAttributes
                .contains(FileAttribute.CHECKSUMTYPE) ? sourceFS
                .getFileChecksum(sourcePath) : null;

        bytesCopied = 0L;
        bytesCopied += copyToFile(targetPath, targetFS, sourceFileStatus, bytesCopied, bandwidth, configuration, fileAttributes, sourceChecksum, true, progressable, chk);

        // The source length is read afresh, so a source that grew or shrank during the copy fails
        // the attempt.
        compareFileLengths(sourceFileStatus, targetPath, configuration, bytesCopied);
        if (bytesCopied != 0 && !skipCrc) {
            compareCheckSums(sourceFS, sourceFileStatus.getPath(), sourceChecksum, targetFS, targetPath);
        }
        return bytesCopied;
    }

    /**
     * The source's checksum options are reused only when CHECKSUMTYPE is preserved and a checksum
     * was obtained; null leaves the choice to the target file system.
     */
    private static Options.ChecksumOpt getChecksumOpt(EnumSet<FileAttribute> fileAttributes, FileChecksum sourceChecksum) {
        if (fileAttributes.contains(FileAttribute.CHECKSUMTYPE)
                && sourceChecksum != null) {
            return sourceChecksum.getChecksumOpt();
        }
        return null;
    }

    /**
     * With overwrite true, the file is created with CREATE and OVERWRITE, the chosen replication
     * and block size, and the default file permission with the umask applied; with false, it
     * appends to an existing file. copyBytes closes the stream in both cases.
     */
    private static long copyToFile(Path targetPath, FileSystem targetFS, FileStatus sourceFileStatus,
                                   long sourceOffset, long bandwidth, Configuration configuration,
                                   EnumSet<FileAttribute> fileAttributes, final FileChecksum sourceChecksum,
                                   boolean overwrite, Progressable progressable, Checksum chk) throws IOException {
        FsPermission permission = FsPermission.getFileDefault().applyUMask(FsPermission.getUMask(targetFS.getConf()));
        OutputStream outStream;
        if (overwrite) {
            short repl = getReplicationFactor(fileAttributes, sourceFileStatus, targetFS, targetPath);
            long blockSize = getBlockSize(fileAttributes, sourceFileStatus, targetFS, targetPath);
            FSDataOutputStream out = targetFS.create(targetPath, permission,
                    EnumSet.of(CreateFlag.CREATE, CreateFlag.OVERWRITE), BUFFER_SIZE, repl, blockSize, progressable,
                    getChecksumOpt(fileAttributes, sourceChecksum));
            outStream = new BufferedOutputStream(out);
        } else {
            outStream = new BufferedOutputStream(targetFS.append(targetPath, BUFFER_SIZE));
        }
        return copyBytes( sourceFileStatus, sourceOffset, outStream,
                BUFFER_SIZE, configuration, bandwidth, false, chk);
    }

    /**
     * Throws when the source's current length differs from the bytes written; for example, a
     * 1000-byte source written as 999 bytes fails.
     */
    private static void compareFileLengths(FileStatus sourceFileStatus, Path target,
                                           Configuration configuration, long targetLen)
            throws IOException {
        final Path sourcePath = sourceFileStatus.getPath();
        FileSystem fs = sourcePath.getFileSystem(configuration);
        if (fs.getFileStatus(sourcePath).getLen() != targetLen)
            throw new IOException("Mismatch in length of source:" + sourcePath
                    + " and target:" + target);
    }

    private static void compareCheckSums(FileSystem sourceFS, Path source,
                                         FileChecksum sourceChecksum, FileSystem targetFS, Path target)
            throws IOException {
        if (!FsUtils.checksumsAreEqual(sourceFS, source, sourceChecksum, targetFS, target)) {
            StringBuilder errorMessage = new StringBuilder("Check-sum mismatch between ")
                    .append(source).append(" and ").append(target).append(".");
            // The block-size hint is added only when the checksums and the block sizes both
            // differ, since, as the message says, differing block sizes can make checksums
            // disagree.
            if (sourceFS.getFileStatus(source).getBlockSize() != targetFS.getFileStatus(target)
                    .getBlockSize()) {
                errorMessage.append(" Source and target differ in block-size.")
                .append(" Use -pb to preserve block-sizes during copy.")
                        .append(" Alternatively, skip checksum-checks altogether, using -skipCrc.")
                .append(" (NOTE: By skipping checksums, one runs the risk of masking data-corruption during file-transfer.)");
            }
            throw new IOException(errorMessage.toString());
        }
    }

    /**
     * Ignores every update and always reports 0, so the value passed to the constructor is never
     * returned.
     */
    static class ChecksumNull implements Checksum{
        private long value = 0;
        public ChecksumNull(){
        }
        public ChecksumNull(long v){
            value = v;
        }
        @Override
        public long getValue() {
            return 0L; //always 0, ignoring the stored value
        }
        @Override
        public void reset() {

        }
        @Override
        public void update(byte[] b, int off, int len) {

        }
        @Override
        public void update(int b) {
        }
    }

    /**
     * Copy bytes from source stream to target stream.
     */
    @VisibleForTesting
    static long copyBytes(FileStatus sourceFileStatus, long sourceOffset,
                          OutputStream outStream, int bufferSize, Configuration conf, long bandwidth,
                          boolean preserveLastModified, Checksum chk) throws IOException {
        // Reads until readBytes returns -1, writing each chunk and adding up the bytes.
        // sourceOffset moves only when preserveLastModified is true; copyToFile passes false and
        // offset 0, so each read is sequential. Returns the total number of bytes read.
        Path source = sourceFileStatus.getPath();
        byte buf[] = new byte[bufferSize];
        ThrottledInputStream inStream = null;
        long totalBytesRead = 0;

        try {
            inStream = getInputStream(source, bandwidth, conf);
            int bytesRead = readBytes(inStream, buf, sourceOffset, chk);
            while (bytesRead >= 0) {
                totalBytesRead += bytesRead;
                if (preserveLastModified) {
                    sourceOffset += bytesRead;
                }
                outStream.write(buf, 0, bytesRead);
                bytesRead = readBytes(inStream, buf, sourceOffset, chk);
            }
            // Closing here makes write errors surface as exceptions. Setting the reference to null
            // stops cleanup from closing it a second time, while on an exception cleanup closes
            // both streams.
            outStream.close();
            outStream = null;
        } finally {
            IOUtils.cleanup(LOG, outStream, inStream);
        }
        return totalBytesRead;
    }

    private static int readBytes(ThrottledInputStream inStream, byte[] buf,
                                 long position, Checksum chk)
            throws IOException {

        // Offset 0 uses a sequential read and any other offset a seek then a read. chk sees only
        // bytes actually read, and -1 marks EOF.
        if (position == 0) {
            int bytesread = inStream.read(buf);
            if(bytesread  != -1)
                chk.update(buf, 0, bytesread);
            return bytesread;
        } else {
            inStream.seek(position);
            int bytesread = inStream.read(buf, 0, buf.length);
            if(bytesread  != -1)
                chk.update(buf, 0, bytesread);
            return bytesread;
        }
    }

    private static ThrottledInputStream getInputStream(Path path,
                                                       long bandwidth, Configuration conf) throws IOException {
        return getInputStream(path.getFileSystem(conf), path, bandwidth, conf);
    }

    private static ThrottledInputStream getInputStream(FileSystem fs,
                                                       Path path, long bandwidth, Configuration conf) throws IOException {
        FSDataInputStream in = fs.open(path);
        // bandwidth is in megabytes per second: 10 becomes 10 * 1024 * 1024 = 10485760 bytes per
        // second for ThrottledInputStream.
        return new ThrottledInputStream(in, bandwidth * 1024 * 1024);
    }

    /**
     * Keeps the source's replication when REPLICATION is preserved, and otherwise uses the
     * target's default for the path.
     */
    private static short getReplicationFactor(EnumSet<FileAttribute> fileAttributes,
                                              FileStatus sourceFile, FileSystem targetFS, Path tmpTargetPath) {
        return fileAttributes.contains(FileAttribute.REPLICATION)
                ? sourceFile.getReplication()
                : targetFS.getDefaultReplication(tmpTargetPath);
    }

    private static long getBlockSize(EnumSet<FileAttribute> fileAttributes,
                                     FileStatus sourceFile, FileSystem targetFS, Path tmpTargetPath) {

        // The block size is kept for CHECKSUMTYPE as well as for BLOCKSIZE, in line with the
        // block-size hint in compareCheckSums.
        boolean preserve = fileAttributes.contains(FileAttribute.BLOCKSIZE)
                || fileAttributes.contains(FileAttribute.CHECKSUMTYPE);

        return preserve
                ? sourceFile.getBlockSize() : targetFS.getDefaultBlockSize(tmpTargetPath);
    }

    /**
     * Streams the file's checksum, retrying up to three times on IOException. On success, left is
     * genValue of the checksum and the passed FileStatus's modification time, and right is null.
     * After three failures, left is genValue of two empty strings and right holds the last error
     * with its stack trace.
     */
    public static Pair<String, String> getInMemCkSum(Configuration conf, FileStatus fileStatus,
                                                     FileSystem srcFs, long bandwidth){
        int retry = 3;
        Pair<String, String> result = null;
        while(retry > 0 ){
            try {
                long cksum = getChecksumFromThrottledInputStream(conf, fileStatus, srcFs, bandwidth);
                long lastModificationTime = fileStatus.getModificationTime();
                return Pair.of(ReplicationUtils.genValue("" + cksum, "" + lastModificationTime), null);
            }
            catch (IOException e) {
                LOG.info("Cksum calculation failed for file " + fileStatus.getPath().toString() + ". " + e.getClass(), e);
                result = Pair.of(ReplicationUtils.genValue("", ""),
                        "Cksum calculation failed for file " + fileStatus.getPath().toString() + ". " + e.getClass() + " " + ExceptionUtils.getStackTrace(e));
                --retry;
            }
        }
        return result;
    }

    /**
     * Opens a throttled stream on the file and leaves the checksum computation to
     * ReplicationUtils.getChecksumFromStream.
     */
    private static long getChecksumFromThrottledInputStream(Configuration conf, FileStatus fileStatus,
                                         FileSystem srcFs, long bandwidth) throws IOException{
        return ReplicationUtils.getChecksumFromStream(getInputStream(srcFs, fileStatus.getPath(), bandwidth, conf));
    }

}
