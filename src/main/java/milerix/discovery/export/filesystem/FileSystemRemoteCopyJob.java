/*
 * Prepares a DistCp job that copies a list of source paths to one destination path and returns it
 * unsubmitted. It sets up the DistCp context, records whether the target already exists, chooses a
 * random metadata folder under the cluster staging directory, wires CopyMapper and
 * CopyOutputFormat to the job, and then writes the copy listing into that folder. The listing is
 * built last because it reads the configuration that the earlier steps set. A job therefore exists
 * only after its listing file has been written.
 */
package milerix.discovery.export.filesystem;

import java.io.IOException;
import java.util.List;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Cluster;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.JobSubmissionFiles;
import org.apache.hadoop.tools.CopyListing;
import org.apache.hadoop.tools.DistCpConstants;
import org.apache.hadoop.tools.DistCpContext;
import org.apache.hadoop.tools.DistCpOptions;
import org.apache.hadoop.tools.mapred.CopyMapper;
import org.apache.hadoop.tools.mapred.CopyOutputFormat;
import org.apache.hadoop.tools.util.DistCpUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds, without submitting, a DistCp copy job (copy listing, CopyMapper, CopyOutputFormat and its
 * committer) from the sources to the destination, for IWJob to submit and monitor.
 */
public class FileSystemRemoteCopyJob {
    private static final Logger logger = LoggerFactory.getLogger(FileSystemRemoteCopyJob.class.getName());
    private static final Random rand = new Random();

    private final Configuration conf;
    private final List<Path> srcs;
    private final Path dest;

    public FileSystemRemoteCopyJob(Configuration conf, List<Path> srcs, Path dest) {
        this.conf = conf;
        this.srcs = srcs;
        this.dest = dest;
    }

    /**
     * maxMappers caps the number of map tasks through DistCpOptions; the schema and table of
     * config only name the job.
     */
    public Job createCopyJobToRemoteFileSystem(int maxMappers, FileExportHiveConfig config) throws IOException, InterruptedException {
        DistCpContext context = new DistCpContext(new DistCpOptions.Builder(srcs, dest).maxMaps(maxMappers).build());
        // The job gets a copy of conf, so settings made below never change the Configuration held
        // by this object.
        Job job = Job.getInstance(new Configuration(conf), "distcp: file export " + config.getSchema() + "." + config.getTable());
        Configuration jobConf = job.getConfiguration();

        FileSystem targetFS = dest.getFileSystem(jobConf);
        // Qualifying resolves a relative dest against the target file system, so the output format
        // gets a full URI.
        Path target = dest.makeQualified(targetFS.getUri(), targetFS.getWorkingDirectory());
        boolean targetExists = targetFS.exists(target);
        // The existence flag goes both to the context and to the job configuration, because the
        // listing and the copy tasks each read it from their own side.
        context.setTargetPathExists(targetExists);
        jobConf.setBoolean(DistCpConstants.CONF_LABEL_TARGET_PATH_EXISTS, targetExists);

        // The Cluster is opened only to find the submission staging directory and is closed in
        // finally even if that lookup fails.
        Cluster cluster = new Cluster(jobConf);
        Path metaFolder;
        try {
            // A random suffix keeps the metadata folders of separate copy jobs under one staging
            // directory apart.
            metaFolder = new Path(JobSubmissionFiles.getStagingDir(cluster, jobConf), "_distcp" + rand.nextInt());
        } finally {
            cluster.close();
        }
        jobConf.set(DistCpConstants.CONF_LABEL_META_FOLDER, metaFolder.toString());

        job.setInputFormatClass(DistCpUtils.getStrategy(jobConf, context));
        job.setJarByClass(CopyMapper.class);
        // Working and commit directory are both the target, so files copied by the mappers land
        // directly at dest.
        CopyOutputFormat.setWorkingDirectory(job, target);
        CopyOutputFormat.setCommitDirectory(job, target);
        CopyOutputFormat.setOutputPath(job, new Path(metaFolder, "_logs"));
        job.setMapperClass(CopyMapper.class);
        job.setNumReduceTasks(0);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
        job.setOutputFormatClass(CopyOutputFormat.class);
        // Speculative map attempts are disabled so that two attempts never copy the same file at
        // once.
        jobConf.set(JobContext.MAP_SPECULATIVE, "false");
        jobConf.set(JobContext.NUM_MAPS, String.valueOf(context.getMaxMaps()));
        // Runs after every explicit setting, so the options from the context are added to the
        // finished configuration.
        context.appendToConf(jobConf);

        Path listing = new Path(metaFolder, "fileList.seq");
        jobConf.set(DistCpConstants.CONF_LABEL_LISTING_FILE_PATH, listing.toString());
        // Writes the sequence file of files to copy into the metadata folder; an I/O failure here
        // throws before any job is returned.
        CopyListing.getCopyListing(jobConf, job.getCredentials(), context).buildListing(listing, context);
        logger.info("Copy job from " + srcs + " to " + target + " with listing " + listing);
        return job;
    }
}
