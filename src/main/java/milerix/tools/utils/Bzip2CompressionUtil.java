/*
 * Compresses HDFS files with the Hadoop BZip2 codec. main is a one-off run that lists a fixed
 * directory and compresses one fixed file into a zipfiles subfolder. compressRecursive walks a
 * directory tree and hands every file to compress, which writes the output at the input path with
 * "/csv/" turned into "/merged/" and ".bz2" appended. In both routes an existing output stops the
 * work for that file, and the streams are closed in a finally block after the codec's finish call.
 */
package milerix.tools.utils;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.io.compress.CompressionOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Bzip2CompressionUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(Bzip2CompressionUtil.class.getName());


    /**
     * One-off run against a fixed cluster and directory: prints whether the directory exists,
     * lists its entries with block sizes, then compresses a single named file.
     */
    public static void main(String[] args) throws IOException {
        Configuration conf = new Configuration();
        conf.set("fs.defaultFS", "hdfs://172.30.1.244:8020");

        // Hadoop's simple authentication reads HADOOP_USER_NAME from the environment or system
        // properties, so this picks the user the HDFS calls run as.
        System.setProperty("HADOOP_USER_NAME", "centos");

        String inputPath = "hdfs://172.30.1.244:8020/iw/sources/Teradata_MDARS_TPT_CDC_Only_HD1/5d573f809b21fc54c0630a3f/csv/1567069218379";
        OutputStream out = null;

        try {
            FileSystem fs = FileSystem.get(conf);
            System.out.println("input hdfs : "+ fs.exists(new Path(inputPath)));

            FileStatus[] status = fs.listStatus(new Path(inputPath));
            for (int i = 0; i < status.length; i++) {
                Path file = status[i].getPath();
                System.out.println(file+" : "+status[i].getBlockSize());
            }

            Path file = new Path("hdfs://172.30.1.244:8020/iw/sources/Teradata_MDARS_TPT_CDC_Only_HD1/5d573f809b21fc54c0630a3f/csv/1567069218379/d36e3f4d9fece6764189b427_timestamp_inserts.csv-1");

            FSDataInputStream inputStream = fs.open(file);

            // Output goes to a zipfiles subdirectory of the input directory, e.g. name.csv-1
            // becomes zipfiles/name.csv-1.bz2; fs.create makes missing parent directories.
            Path outFile = new Path(inputPath + "/zipfiles/" + file.getName() + ".bz2");

            // An existing output aborts the run; the IOException is caught below and only its
            // stack trace is printed.
            if (fs.exists(outFile)) {
                System.out.println("Output file already exists");
                throw new IOException("Output file already exists");
            }
            out = fs.create(outFile);
            CompressionCodecFactory factory = new CompressionCodecFactory(conf);
            // the correct class name should be used.
            CompressionCodec codec = factory.getCodecByClassName("org.apache.hadoop.io.compress.BZip2Codec");
            CompressionOutputStream compressionOutputStream = codec.createOutputStream(out);
            try {
                // The final false keeps copyBytes from closing the streams, so finish() can still
                // write the bzip2 trailer; closing happens in finally.
                IOUtils.copyBytes(inputStream, compressionOutputStream, 4096, false);
                compressionOutputStream.finish();
            } finally {
                IOUtils.closeStream(inputStream);
                IOUtils.closeStream(compressionOutputStream);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the tree depth-first, compressing every file not ending in ".bz2" and descending into every directory. A
     * missing path is logged and returns without an exception. The file system is the default one
     * from a fresh configuration.
     */
    public static void compressRecursive(String hivePath) throws IOException {

        Configuration conf = new Configuration();
        FileSystem fs = FileSystem.get(conf);
        Path input = new Path(hivePath);
        if (!fs.exists(input)) {
            LOGGER.info("Input path does not exist: " + hivePath);
            return;
        }
        FileStatus[] status = fs.listStatus(input);
        for (int i = 0; i < status.length; i++) {

            Path file = status[i].getPath();
            if (status[i].isFile()) {
                LOGGER.info("Compressing file : " + file.toString());
                compress(file, fs);
            }
            if (status[i].isDirectory()) {
                LOGGER.info("Iterating directory : " + file.toString());
                compressRecursive(file.toString());
            }
        }


    }

    /**
     * Writes one bzip2 copy of the file; the input itself is neither deleted nor changed.
     */
    private static void compress(Path file, FileSystem fs) throws IOException {

        // Earlier outputs may sit beside their inputs and are not compressed again.
        if (file.getName().endsWith(".bz2")) {
            LOGGER.info("Skipping compressed file: " + file);
            return;
        }

        FSDataInputStream inputStream = fs.open(file);

        OutputStream out = null;
        // replaceAll swaps every "/csv/" segment, e.g. /src/csv/123/a.csv becomes
        // /src/merged/123/a.csv.bz2; a path without "/csv/" only gains the suffix, so the output
        // lands beside its input.
        Path outFile = new Path(file.toString().replaceAll("/csv/", "/merged/")+ ".bz2");

        // An existing output means the file was done before; the already opened input is closed
        // and nothing is rewritten.
        if (fs.exists(outFile)) {
            LOGGER.info("Output file already exists: "+outFile);
            IOUtils.closeStream(inputStream);
            return;

        }
        // Declared outside the try so finally can close it; it stays null if create or codec setup
        // throws.
        CompressionOutputStream compressionOutputStream = null;
        try {
            out = fs.create(outFile);
            CompressionCodecFactory factory = new CompressionCodecFactory(fs.getConf());
            // the correct class name should be used.
            CompressionCodec codec = factory.getCodecByClassName("org.apache.hadoop.io.compress.BZip2Codec");
            compressionOutputStream = codec.createOutputStream(out);
            IOUtils.copyBytes(inputStream, compressionOutputStream, 4096, false);
            compressionOutputStream.finish();
        } finally {
            IOUtils.closeStream(inputStream);
            IOUtils.closeStream(compressionOutputStream);
        }
    }
}
