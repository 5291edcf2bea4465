package milerix.stubs.hdfs;

import java.io.File;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.MiniDFSCluster;

/**
 * Stands in for a cluster's HDFS: a real NameNode and one DataNode (MiniDFSCluster) on 127.0.0.1:port, keeping
 * its blocks and edits under dir. Usage: HdfsHost port dir. Writes dir/hdfs-host.ready once it serves.
 */
public class HdfsHost {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        File dir = new File(args[1]);
        Configuration conf = new Configuration();
        conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, new File(dir, "data").getAbsolutePath());
        conf.setBoolean(DFSConfigKeys.DFS_PERMISSIONS_ENABLED_KEY, false);
        MiniDFSCluster cluster = new MiniDFSCluster.Builder(conf).nameNodePort(port).numDataNodes(1).build();
        cluster.waitActive();
        Runtime.getRuntime().addShutdownHook(new Thread(cluster::shutdown));
        new File(dir, "hdfs-host.ready").createNewFile();
        System.out.println("HDFS ready at " + cluster.getFileSystem().getUri());
        Thread.currentThread().join();
    }
}
