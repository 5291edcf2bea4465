/*
 * Tags each source file by how its checksum is handled. A file whose parent directory lies under
 * one of the source cluster's encryption zones gets an in-memory checksum through
 * BatchUtils.getInMemCkSum; any other file is only tagged HDFS. setup prepares the named outputs,
 * the bandwidth limit, the optional SSL configuration and the ZooKeeper client, and lists the
 * source cluster's encryption zones once per task. reduce writes one tagged record per input value
 * to both the task output and the log/part named output, and cleanup closes those outputs and the
 * ZooKeeper client.
 */
package milerix.replicator.batch.hive;

import milerix.replicator.batch.BatchUtils;
import milerix.replicator.common.FsUtils;
import milerix.replicator.incremental.ReplicationUtils;
import milerix.replicator.incremental.configuration.Cluster;
import milerix.replicator.incremental.configuration.ClusterFactory;
import milerix.replicator.incremental.configuration.ConfigurationException;
import milerix.replicator.utils.ZkUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.curator.framework.CuratorFramework;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;

public class Stage2CksumReducer extends Reducer<LongWritable, Text, Text, Text> {
    private static final Log LOG = LogFactory.getLog(Stage2CksumReducer.class);
    private Configuration conf;
    private Cluster srcCluster;
    private MultipleOutputs<Text, Text> mos;
    /**
     * Bandwidth limit for in-memory checksums; it starts at milerix.replicator.map.bandwidth.mb
     * (default 100) and is refreshed before every file.
     */
    private long bandwitdh;

    CuratorFramework zkClient;
    /**
     * Encryption zones of the source cluster, read once in setup and checked against every file's
     * parent directory.
     */
    List<org.apache.hadoop.fs.Path> encryptionZonePaths;

    @Override
    protected void setup(Context context) throws IOException, InterruptedException {
        try {
            conf = context.getConfiguration();
            ClusterFactory clusterFactory = MetastoreReplUtils.createClusterFactory(conf);
            mos = new MultipleOutputs<Text, Text>(context);

            bandwitdh = conf.getLong("milerix.replicator.map.bandwidth.mb", 100);

            if (conf.get("milerix.replicator.keystore.resource") != null) {
                initializeSSLConf(context);
            }

            String zkConnString = conf.get("zookeeper.connection.string");
            if (!StringUtils.isEmpty(zkConnString)) {
                zkClient = ZkUtils.createSimple(zkConnString);
                zkClient.start();
            }

            srcCluster = clusterFactory.getSrcCluster();

            // The zone list comes from the source cluster's root file system, so only that
            // cluster's zones are considered.
            FileSystem srcFs = srcCluster.getFsRoot().getFileSystem(conf);
            encryptionZonePaths = ReplicationUtils.getListOfEncryptionZones(conf, srcFs);

        } catch (ConfigurationException e) {
            throw new IOException(e);
        }
    }

    /**
     * Same steps as in the copy mapper: cached SSL resource, truststore and optional keystore are
     * matched by name and written as XML into the work directory, and
     * dfs.https.client.keystore.resource is set only if that write succeeds.
     */
    private void initializeSSLConf(Context context) throws IOException {
        LOG.info("Initializing SSL configuration");

        String workDir = conf.get("mapreduce.job.local.dir") + "/work";
        Path[] cacheFiles = context.getLocalCacheFiles();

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
            conf.set("dfs.https.client.keystore.resource", sslConfFileName);
        } catch (IOException e) {
            LOG.warn("Unable to write out the ssl configuration. Will fall back to default ssl-client.xml in class path, if there is one", e);
        }
    }

    /**
     * Returns the first cached file whose last path component equals fileName, or null when there
     * is no cache or nothing matches.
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
     * The key is not used. Each value is a tab-separated record whose first field is the source
     * file, and the whole value is carried forward as the start of the output. getFileStatus is
     * called for every file, so a source file that no longer exists raises an exception out of
     * reduce.
     */
    @Override
    protected void reduce(LongWritable key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
        for (Text value : values) {
            String[] fields = value.toString().split("\t");
            String srcFileName = fields[0];
            Path srcFilePath = new Path(srcFileName);

            FileSystem srcFs = srcFilePath.getFileSystem(conf);
            FileStatus fileStatus = srcFs.getFileStatus(srcFilePath);

            bandwitdh = ReplicationUtils.getThrottledBandwidth(zkClient, conf, bandwitdh);

            // Placeholder checksum fields built from two empty strings; HDFS and SKIPPED records
            // keep it, and only an IW record replaces it.
            String cksumAndLastModificationTime = ReplicationUtils.genValue("", "");
            // The parent directory, not the file itself, is tested against the zone list with
            // FsUtils.isSubDirectory.
            if (FsUtils.isSubDirectory(encryptionZonePaths, srcFilePath.getParent())) {
                // A null right side means success, and the left side becomes the checksum fields
                // of the IW record; a non-null right side is the reason stored in a SKIPPED
                // record.
                Pair<String, String> cksumOutput = BatchUtils.getInMemCkSum(conf, fileStatus, srcFs, bandwitdh);
                String result = cksumOutput.getRight();
                if (result == null) {
                    cksumAndLastModificationTime = cksumOutput.getLeft();

                    String outKey = CksumStatus.IW.toString();
                    String outValue = ReplicationUtils.genValue(value.toString(), " ",
                            String.valueOf(System.currentTimeMillis()), cksumAndLastModificationTime);

                    output(context, new Text(outKey), new Text(outValue));
                } else {
                    String outKey = CksumStatus.SKIPPED.toString();
                    String outValue = ReplicationUtils.genValue(value.toString(), result,
                            String.valueOf(System.currentTimeMillis()), cksumAndLastModificationTime);

                    output(context, new Text(outKey), new Text(outValue));
                }
            } else {
                // Files that fail the zone test get no checksum here, only an HDFS tag with an
                // empty reason.
                String outKey = CksumStatus.HDFS.toString();
                String outValue = ReplicationUtils.genValue(value.toString(), "",
                        String.valueOf(System.currentTimeMillis()), cksumAndLastModificationTime);

                output(context, new Text(outKey), new Text(outValue));
            }
        }
    }

    /**
     * Writes each record to the task output and to the named output "output" under log/part; any
     * exception is logged with the record and swallowed.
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
