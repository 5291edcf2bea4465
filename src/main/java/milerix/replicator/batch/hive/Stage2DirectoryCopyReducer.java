/*
 * Copies single files between clusters as the reduce step of a batch job. Each input value is a
 * tab-separated record of source file, destination directory and size. The reducer hands each
 * record to BatchUtils.doCopyFileAction and writes the outcome, COPIED or SKIPPED plus a
 * timestamp, to both the job output and a "log/part" named output. setup builds the shared state
 * that reduce relies on: clusters, the named-output writer, an optional SSL configuration, an
 * optional ZooKeeper client for bandwidth throttling and, when CRC checks are on, the source
 * encryption zones. cleanup closes the writer and the client.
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
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;

public class Stage2DirectoryCopyReducer extends Reducer<LongWritable, Text, Text, Text> {

    private static final Log LOG = LogFactory.getLog(Stage2DirectoryCopyReducer.class);

    /**
     * Used only as the output key naming each record's outcome.
     */
    enum CopyStatus {
        COPIED,
        SKIPPED
    }

    private Configuration conf;
    private Cluster dstCluster;
    private Cluster srcCluster;
    private MultipleOutputs<Text, Text> mos;
    private boolean skipCrc;
    private EnumSet<FileAttribute> preserve = EnumSet.noneOf(FileAttribute.class);
    /**
     * Starts at the configured value (default 100) and is replaced before every file by the
     * throttled value.
     */
    private long bandwitdh;
    CuratorFramework zkClient;
    /**
     * Stays null when CRC checks are skipped, and is passed on as null in that case.
     */
    List<Path> encryptionZonePaths;
    boolean forceUpdate;


    @Override
    protected void setup(Context context) throws IOException, InterruptedException {
        try {
            conf = context.getConfiguration();
            ClusterFactory clusterFactory = MetastoreReplUtils.createClusterFactory(conf);
            dstCluster = clusterFactory.getDestCluster();
            mos = new MultipleOutputs(context);
            skipCrc = conf.getBoolean("milerix.replicator.skip.crc", false);
            preserve = ReplicationUtils.unpackAttributes(conf.get("milerix.replicator.distcp.preserve.status"));
            bandwitdh = conf.getLong("milerix.replicator.map.bandwidth.mb",100L);
            // SSL files are only looked up when a keystore resource name is configured.
            if (conf.get("milerix.replicator.keystore.resource") != null) {
                initializeSSLConf(context);
            }
            String zkConnString = conf.get("zookeeper.connection.string");
            // Without a connection string zkClient stays null and throttling gets a null client.
            if(!StringUtils.isEmpty(zkConnString)) {
                zkClient =  ZkUtils.createSimple(zkConnString);
                zkClient.start();
            }
            // The source cluster and its encryption zones are only needed for checksums, so both
            // are left unset when CRC is skipped.
            if(!skipCrc){
                srcCluster = clusterFactory.getSrcCluster();
                FileSystem srcFs =  srcCluster.getFsRoot().getFileSystem(conf);
                encryptionZonePaths = ReplicationUtils.getListOfEncryptionZones(conf,srcFs);
            }
            forceUpdate = context.getConfiguration().getBoolean("milerix.replicator.batch.force.update", true);
        } catch (ConfigurationException e) {
            throw new IOException(e);
        }
    }

    /**
     * Looks up the SSL client file, truststore and keystore among the task's localized cache files
     * by bare name. If any one is missing it logs a warning and returns with conf untouched.
     * Otherwise it rewrites the store locations to their local cache paths and writes the result
     * into the work directory, so clients read localized copies.
     */
    private void initializeSSLConf(Context context) throws IOException {
        LOG.info("Initializing SSL configuration");

        String workDir = conf.get("mapreduce.job.local.dir") + "/work";
        Path[] cacheFiles = context.getLocalCacheFiles();
        Configuration sslConfig = new Configuration(false);

        String sslConfFileName = conf.get("milerix.replicator.keystore.resource");
        Path sslClient = findCacheFile(cacheFiles, sslConfFileName);
        if (sslClient == null) {
            LOG.warn("SSL Client config file not found. Was looking for " + sslConfFileName + " in " +
                    Arrays.toString(cacheFiles));
            return;
        }
        sslConfig.addResource(sslClient);

        String trustStoreFile = conf.get("ssl.client.truststore.location");
        Path trustStorePath = findCacheFile(cacheFiles, trustStoreFile);
        if (trustStorePath == null) {
            LOG.warn("SSL truststore file not found. Was looking for " + trustStoreFile + " in " +
                    Arrays.toString(cacheFiles));
            return;
        }
        sslConfig.set("ssl.client.truststore.location", trustStorePath.toString());

        String keyStoreFile = conf.get("ssl.client.keystore.location");
        Path keyStorePath = findCacheFile(cacheFiles, keyStoreFile);
        if (keyStorePath == null) {
            LOG.warn("SSL keystore file not found. Was looking for " + keyStoreFile + " in " +
                    Arrays.toString(cacheFiles));
            return;
        }
        sslConfig.set("ssl.client.keystore.location", keyStorePath.toString());

        try {
            try (OutputStream out = new FileOutputStream(workDir + "/" + sslConfFileName)) {
                sslConfig.writeXml(out);
            }
            // Set only after the XML was written, so a failed write leaves the default resource in
            // effect.
            conf.set("dfs.https.client.keystore.resource", sslConfFileName);
        } catch (IOException e) {
            LOG.warn("Unable to write out the ssl configuration. Will fall back to default ssl-client.xml in " +
                    "class path, if there is one", e);
        }
    }

    /**
     * Matches on the last path component only, and the first match wins. Returns null for a null
     * or empty array, or for a null name, since equals(null) is false.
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


    @Override
    protected void reduce(LongWritable key,Iterable<Text> values, Context context) throws IOException, InterruptedException {
        for (Text value : values) {
            // Expects at least three tab-separated fields. The third must parse as a long, or the
            // task fails with NumberFormatException. The key is ignored.
            String[] fields = value.toString().split("\t");
            String srcFileName = fields[0];
            String dstDirectory = fields[1];
            long size = Long.valueOf(fields[2]);
            Path srcFilePath = new Path(srcFileName);
            SimpleFileStatus fileStatus = new SimpleFileStatus(srcFileName,size,0L);

            FileSystem srcFs = srcFilePath.getFileSystem(conf);
            FileSystem dstFs = new Path(dstDirectory).getFileSystem(conf);

            // Re-read before each file so a changed throttle takes effect mid-task; the previous
            // value is passed in.
            bandwitdh = ReplicationUtils.getThrottledBandwidth(zkClient, conf, bandwitdh);
            List<String> ckSumInfo = ReplicationUtils.getCksumInfo(srcFilePath,
                    srcFs,
                    !skipCrc,
                    encryptionZonePaths,conf,
                    bandwitdh);
            String result = BatchUtils.doCopyFileAction(conf, fileStatus, srcFs,
                    dstDirectory, dstFs,
                    dstCluster.getTmpDir(), context, forceUpdate,
                    context.getTaskAttemptID().toString(),skipCrc,bandwitdh, preserve, ckSumInfo
                    );
            // A null result means the file was copied; any other string is the skip reason. For
            // example, the record "a\tb\t10" with the result "exists" is written as SKIPPED with
            // genValue(record, "exists", now).
            if(result==null){
                String outKey = CopyStatus.COPIED.toString();
                String outValue = ReplicationUtils.genValue(value.toString()," ",String.valueOf(System.currentTimeMillis()));
                output(context,new Text(outKey),new Text(outValue));
            } else {
                String outKey = CopyStatus.SKIPPED.toString();
                String outValue = ReplicationUtils.genValue(value.toString(),result,String.valueOf(System.currentTimeMillis()));
                output(context,new Text(outKey),new Text(outValue));
            }
        }
    }

    /**
     * Both writes share one try. If context.write throws, the log copy is skipped too, and the
     * exception is only logged so the remaining records still run.
     */
    private void output(Context context, Text key, Text value){
        try {
            context.write(key,value);
            mos.write("output",key,value,"log/part");
        } catch (Exception ex){
            LOG.error(String.format("result:%s , extra:%s", key.toString(),value.toString()), ex);
        }
    }


    @Override
    protected void cleanup(Context context) throws IOException, InterruptedException {
        LOG.info("closing mos");
        // Closing the named-output writer flushes the "log/part" files; without it they may be
        // incomplete.
        mos.close();
        if(zkClient!=null)
            zkClient.close();
    }
}
