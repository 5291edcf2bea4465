/*
 * Static helpers for incremental replication, with no state beyond a logger and a key name.
 * getHiveConf lays SSL and semicolon-separated key=value overrides over a HiveConf. preserve
 * copies file metadata from one file system to another, following an attribute set that
 * unpackAttributes builds from a letter string. getChecksumFromStream computes a CRC32.
 * getThrottledBandwidth reads a ZooKeeper node and falls back to the caller's value. getCksumInfo
 * uses a zone list such as getListOfEncryptionZones returns to decide whether a file gets an
 * in-memory checksum.
 */
package milerix.replicator.incremental;

import milerix.replicator.batch.BatchUtils;
import milerix.replicator.batch.hive.CksumStatus;
import milerix.replicator.common.FileAttribute;
import milerix.replicator.common.FsUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.curator.framework.CuratorFramework;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.client.HdfsAdmin;
import org.apache.hadoop.hdfs.protocol.EncryptionZone;
import org.apache.hadoop.hive.conf.HiveConf;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplicationUtils {
    private static final Logger LOG = LoggerFactory.getLogger(ReplicationUtils.class);
    /**
     * This is the configuration key that holds the node path, not the path itself; the default
     * node path is applied at the lookup below.
     */
    private static final String BANDWIDTH_ZK_PATH = "milerix.replicator.bandwidth.zk.path";

    /**
     * A HiveConf over conf with the "secured_cluster_properties" ("k1=v1;k2=v2") applied.
     */
    public static HiveConf getHiveConf(Configuration conf) {
        return getHiveConf(conf, conf.get("secured_cluster_properties"));
    }

    /**
     * Null or empty properties leave only the SSL setting applied. For example "a=1; b = 2" sets a
     * to "1" and b to "2", since each side is trimmed. "k=v=w" splits into three parts and is
     * skipped. "k=" yields a single part, because split drops trailing empty strings, and is
     * skipped too.
     */
    public static HiveConf getHiveConf(Configuration conf, String properties) {
        HiveConf hiveConf = new HiveConf(conf, ReplicationUtils.class);
        // The SSL flag defaults to false, so HiveServer2 SSL is turned on only when the flag is
        // set explicitly.
        if (conf.getBoolean("is.ssl.enabled", false)) {
            hiveConf.setVar(HiveConf.ConfVars.HIVE_SERVER2_USE_SSL, "true");
        }
        if (StringUtils.isNotEmpty(properties)) {
            for (String property : properties.split(";")) {
                String[] keyValue = property.split("=");
                if (keyValue.length == 2 && StringUtils.isNotBlank(keyValue[0])
                        && StringUtils.isNotBlank(keyValue[1])) {
                    hiveConf.set(keyValue[0].trim(), keyValue[1].trim());
                }
            }
        }
        return hiveConf;
    }

    /**
     * Applies the owner, group, permission, ACL and extended attributes of src to dest, as far
     * as attributes asks for them. Raw xattrs are copied only with milerix.replicator.preserve.rawxattrs.
     */
    public static void preserve(Path src, Path dest, FileSystem srcFs, FileSystem destFs, Configuration conf,
                                EnumSet<FileAttribute> attributes) throws IOException {
        // One status call supplies owner, group and permission; ACLs and xattrs need their own
        // calls on srcFs below.
        FileStatus srcStatus = srcFs.getFileStatus(src);
        boolean user = attributes.contains(FileAttribute.USER);
        boolean group = attributes.contains(FileAttribute.GROUP);
        if (user || group) {
            // A null owner or group tells Hadoop's setOwner to leave that field unchanged, so
            // asking only for USER keeps the destination's group.
            destFs.setOwner(dest, user ? srcStatus.getOwner() : null, group ? srcStatus.getGroup() : null);
        }
        if (attributes.contains(FileAttribute.PERMISSION)) {
            destFs.setPermission(dest, srcStatus.getPermission());
        }
        if (attributes.contains(FileAttribute.ACL)) {
            destFs.setAcl(dest, srcFs.getAclStatus(src).getEntries());
        }
        if (attributes.contains(FileAttribute.XATTR)) {
            boolean raw = conf.getBoolean("milerix.replicator.preserve.rawxattrs", false);
            for (Map.Entry<String, byte[]> xattr : srcFs.getXAttrs(src).entrySet()) {
                // Xattrs in the "raw." namespace are skipped unless the flag is set, while every
                // other namespace is copied as it is.
                if (raw || !xattr.getKey().startsWith("raw.")) {
                    destFs.setXAttr(dest, xattr.getKey(), xattr.getValue());
                }
            }
        }
    }

    /**
     * Joins the values with tabs, so genValue("a", "b") gives "a\tb"; with no arguments it gives
     * an empty string.
     */
    public static String genValue(String... values) {
        return String.join("\t", values);
    }

    /**
     * CRC32 of the whole stream, which is closed afterwards.
     */
    public static long getChecksumFromStream(InputStream in) throws IOException {
        CRC32 crc = new CRC32();
        // read may fill less than the 4 KB buffer, so only the first read bytes are passed to the
        // CRC.
        byte[] buffer = new byte[4 * 1024];
        try {
            int read;
            while ((read = in.read(buffer)) != -1) {
                crc.update(buffer, 0, read);
            }
        } finally {
            // The stream is closed even when a read throws, and the caller must not use it
            // afterwards.
            in.close();
        }
        return crc.getValue();
    }

    /**
     * Letters as in distcp's -p option, e.g. "ugp" for user, group and permission.
     */
    public static EnumSet<FileAttribute> unpackAttributes(String attributes) {
        EnumSet<FileAttribute> result = EnumSet.noneOf(FileAttribute.class);
        if (attributes != null) {
            // The string is trimmed and each character maps to one attribute, so repeated letters
            // such as "uug" collapse into one entry in the EnumSet; null gives an empty set.
            for (char symbol : attributes.trim().toCharArray()) {
                result.add(FileAttribute.getAttribute(symbol));
            }
        }
        return result;
    }

    /**
     * The bandwidth in MB/s stored in the ZooKeeper node milerix.replicator.bandwidth.zk.path,
     * or the current value when there is no client or no such node.
     */
    public static long getThrottledBandwidth(CuratorFramework zkClient, Configuration conf, long current) {
        // With no ZooKeeper client, throttling cannot change and the current bandwidth is kept.
        if (zkClient == null) {
            return current;
        }
        String path = conf.get(BANDWIDTH_ZK_PATH, "/milerix/replicator/bandwidth");
        try {
            // checkExists returns null for a missing node, which means no override has been
            // stored.
            if (zkClient.checkExists().forPath(path) == null) {
                return current;
            }
            // The node data is decoded as UTF-8 and trimmed, so "50\n" gives 50. A value that does
            // not parse raises NumberFormatException, and the catch below turns it into a warning
            // and the current value.
            return Long.parseLong(new String(zkClient.getData().forPath(path), "UTF-8").trim());
        } catch (Exception e) {
            LOG.warn("Unable to read bandwidth from " + path, e);
            return current;
        }
    }

    public static List<Path> getListOfEncryptionZones(Configuration conf, FileSystem fs) throws IOException {
        List<Path> zones = new ArrayList<>();
        // A file system that is not HDFS has no encryption zones, so it yields an empty list
        // instead of an error.
        if (fs instanceof DistributedFileSystem) {
            RemoteIterator<EncryptionZone> iterator = new HdfsAdmin(fs.getUri(), conf).listEncryptionZones();
            while (iterator.hasNext()) {
                zones.add(new Path(iterator.next().getPath()));
            }
        }
        return zones;
    }

    /**
     * [IW, checksum, modification time] for files in an encryption zone, whose HDFS checksums
     * can not be compared; [SKIPPED] when that checksum failed; otherwise [HDFS].
     */
    public static List<String> getCksumInfo(Path srcFilePath, FileSystem srcFs, boolean computeCksum,
                                            List<Path> encryptionZonePaths, Configuration conf, long bandwidth)
            throws IOException {
        // The check uses the file's parent directory, and computeCksum false always gives HDFS,
        // whatever the zones are.
        if (computeCksum && FsUtils.isSubDirectory(encryptionZonePaths, srcFilePath.getParent())) {
            Pair<String, String> cksum = BatchUtils.getInMemCkSum(conf, srcFs.getFileStatus(srcFilePath), srcFs,
                    bandwidth);
            // A non-null right side marks the checksum as failed, and the file is reported as
            // SKIPPED instead of the call throwing.
            if (cksum.getRight() != null) {
                return Arrays.asList(CksumStatus.SKIPPED.name());
            }
            // The left side is tab-separated. For example "123\t456" gives [IW, 123, 456], and
            // fields after the second are ignored.
            String[] values = cksum.getLeft().split("\t");
            return Arrays.asList(CksumStatus.IW.name(), values[0], values[1]);
        }
        return Arrays.asList(CksumStatus.HDFS.name());
    }
}
