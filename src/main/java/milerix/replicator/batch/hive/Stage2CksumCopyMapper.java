/*
 * Copies one file per map record to its destination directory and records whether it was copied or
 * skipped. setup resolves the destination cluster, the CRC, preserve and bandwidth settings, an
 * optional SSL client configuration from the distributed cache and an optional ZooKeeper client.
 * map reads a tab-separated record, refreshes the bandwidth limit and calls
 * BatchUtils.doCopyFileAction. Each result goes both to the task output and to the "output" named
 * output under log/part, and cleanup closes those outputs and the ZooKeeper client.
 */
package milerix.replicator.batch.hive;

import milerix.replicator.batch.BatchUtils;
import milerix.replicator.batch.SimpleFileStatus;
import milerix.replicator.common.FileAttribute;
import milerix.replicator.incremental.ReplicationUtils;
import milerix.replicator.incremental.configuration.Cluster;
import milerix.replicator.incremental.configuration.ClusterFactory;
import milerix.replicator.incremental.configuration.ConfigurationException;
import milerix.replicator.utils.ZkUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.curator.framework.CuratorFramework;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;

public class Stage2CksumCopyMapper extends Mapper<Text, Text, Text, Text> {
    private static final Log LOG = LogFactory.getLog(Stage2CksumCopyMapper.class);
    private Configuration conf;

    private Cluster dstCluster;
    private MultipleOutputs<Text, Text> mos;
    private boolean skipCrc;
    /**
     * Attributes to preserve on copy; the set stays empty until setup decodes
     * milerix.replicator.distcp.preserve.status.
     */
    private EnumSet<FileAttribute> preserve = EnumSet.noneOf(FileAttribute.class);
    /**
     * Bandwidth limit passed to each copy; it starts at milerix.replicator.map.bandwidth.mb
     * (default 100) and is replaced with the throttled value before every record.
     */
    private long bandwitdh;

    /**
     * Null unless zookeeper.connection.string is non-empty; when present it is started in setup
     * and closed in cleanup.
     */
    CuratorFramework zkClient;

    enum CopyStatus {
        COPIED,
        SKIPPED
    }

    @Override
    protected void setup(Context context) throws IOException, InterruptedException {
        try {
            conf = context.getConfiguration();
            ClusterFactory clusterFactory = MetastoreReplUtils.createClusterFactory(conf);
            dstCluster = clusterFactory.getDestCluster();
            mos = new MultipleOutputs<Text, Text>(context);

            skipCrc = conf.getBoolean("milerix.replicator.skip.crc", false);

            preserve = ReplicationUtils.unpackAttributes(conf.get("milerix.replicator.distcp.preserve.status"));

            bandwitdh = conf.getLong("milerix.replicator.map.bandwidth.mb", 100);

            // SSL setup runs only when a keystore resource name is configured.
            if (conf.get("milerix.replicator.keystore.resource") != null) {
                initializeSSLConf(context);
            }

            String zkConnString = conf.get("zookeeper.connection.string");
            if (!StringUtils.isEmpty(zkConnString)) {
                zkClient = ZkUtils.createSimple(zkConnString);
                zkClient.start();
            }
        } catch (ConfigurationException e) {
            throw new IOException(e);
        }
    }

    /**
     * Builds a client SSL configuration from distributed-cache files: the named SSL resource, the
     * truststore and, optionally, the keystore, each matched by file name only. The result is
     * written as XML into the task's work directory under the resource's name, and
     * dfs.https.client.keystore.resource is pointed at it. If the resource file or the truststore
     * is missing, a warning is logged and the configuration is left untouched; a missing keystore
     * is tolerated.
     */
    private void initializeSSLConf(Context context) throws IOException {
        LOG.info("Initializing SSL configuration");

        String workDir = conf.get("mapreduce.job.local.dir") + "/work";
        Path[] cacheFiles = context.getLocalCacheFiles();

        // Passing false keeps Hadoop's default resources out, so the written XML holds only the
        // cached SSL file plus the locations set below.
        Configuration sslConfig = new Configuration(false);

        String sslConfFileName = conf.get("milerix.replicator.keystore.resource");
        Path sslClient = findCacheFile(cacheFiles, sslConfFileName);
        if (sslClient == null) {
            LOG.warn("SSL Client config file not found. Was looking for " + sslConfFileName +
                    " in " + Arrays.toString(cacheFiles));
            return;
        }
        sslConfig.addResource(sslClient);

        String trustStoreFile = conf.get("ssl.client.truststore.location");
        Path trustStorePath = findCacheFile(cacheFiles, trustStoreFile);
        if (trustStorePath == null) {
            LOG.warn("SSL truststore file not found. Was looking for " + trustStoreFile +
                    " in " + Arrays.toString(cacheFiles));
            return;
        }
        // The truststore location is rewritten to the local cache copy, so the written file names
        // a path present on this node.
        sslConfig.set("ssl.client.truststore.location", trustStorePath.toString());

        String keyStoreFile = conf.get("ssl.client.keystore.location");
        Path keyStorePath = findCacheFile(cacheFiles, keyStoreFile);
        if (keyStorePath != null) {
            sslConfig.set("ssl.client.keystore.location", keyStorePath.toString());
        }

        try {
            OutputStream out = new FileOutputStream(workDir + "/" + sslConfFileName);
            try {
                sslConfig.writeXml(out);
            } finally {
                out.close();
            }
            // This is set only after the XML has been written, so a failed write leaves the
            // earlier setting in place.
            conf.set("dfs.https.client.keystore.resource", sslConfFileName);
        } catch (IOException e) {
            LOG.warn("Unable to write out the ssl configuration. Will fall back to default ssl-client.xml in class path, if there is one", e);
        }
    }

    /**
     * Returns the first cached file whose last path component equals fileName, ignoring its
     * directory; returns null when there is no cache, the cache is empty or nothing matches.
     */
    private Path findCacheFile(Path[] cacheFiles, String fileName) {
        if (cacheFiles != null && cacheFiles.length > 0) {
            for (Path file : cacheFiles) {
                if (file.getName().equals(fileName)) {
                    return file;
                }
            }
        }

        return null;
    }

    /**
     * The value holds tab-separated fields: source file in 0, destination directory in 1, size in
     * 2, and fields 5 and 6, which are combined with the key as checksum information; fields 3 and
     * 4 are not read. For example, key k with value "/a/f\t/b\t1024\tx\ty\tc1\tc2" copies /a/f
     * into /b with cksumInfo [k, c1, c2].
     */
    @Override
    protected void map(Text key, Text value, Context context) throws IOException, InterruptedException {
        String[] fields = value.toString().split("\t");
        String srcFileName = fields[0];
        String dstDirectory = fields[1];
        long size = Long.valueOf(fields[2]);
        List<String> cksumInfo = Arrays.asList(key.toString(), fields[5], fields[6]);

        SimpleFileStatus fileStatus = new SimpleFileStatus(srcFileName, size, 0L);
        // File systems are resolved per record from each path, so records may point at different
        // clusters.
        FileSystem srcFs = new Path(srcFileName).getFileSystem(conf);
        FileSystem dstFs = new Path(dstDirectory).getFileSystem(conf);

        // The limit is recomputed before every file from the ZooKeeper client, the configuration
        // and the previous value, so it can change between files within one task.
        bandwitdh = ReplicationUtils.getThrottledBandwidth(zkClient, conf, bandwitdh);

        String result = BatchUtils.doCopyFileAction(conf, fileStatus, srcFs, dstDirectory, dstFs,
                dstCluster.getTmpDir(), context, false, context.getTaskAttemptID().toString(), skipCrc,
                bandwitdh, preserve, cksumInfo);

        // doCopyFileAction returns null after a copy and otherwise a reason, which becomes the
        // fourth field of a SKIPPED record; COPIED records carry a single space there. Both keep
        // fields 0 to 2, 5 and 6 and add the current time in milliseconds.
        if (result == null) {
            String outKey = CopyStatus.COPIED.toString();
            String outValue = ReplicationUtils.genValue(fields[0], fields[1], fields[2], " ",
                    String.valueOf(System.currentTimeMillis()), fields[5], fields[6]);

            output(context, new Text(outKey), new Text(outValue));
        } else {
            String outKey = CopyStatus.SKIPPED.toString();
            String outValue = ReplicationUtils.genValue(fields[0], fields[1], fields[2], result,
                    String.valueOf(System.currentTimeMillis()), fields[5], fields[6]);

            output(context, new Text(outKey), new Text(outValue));
        }
    }

    /**
     * Writes each record twice, to the task output and to the named output "output" under base
     * path log/part; any exception is logged together with the record and swallowed, so one failed
     * write does not stop the task.
     */
    private void output(Context context, Text key, Text value) {
        try {
            context.write(key, value);
            mos.write("output", key, value, "log/part");
        } catch (Exception ex) {
            LOG.error(String.format("result:%s , extra:%s", key.toString(), value.toString()), ex);
        }
    }

    /**
     * Closing mos finishes the named output files; the ZooKeeper client is closed only if setup
     * created it.
     */
    @Override
    protected void cleanup(Context context) throws IOException, InterruptedException {
        LOG.info("closing mos");
        mos.close();
        if (zkClient != null) {
            zkClient.close();
        }
    }
}
