/*
 * Copies the program's own library jars to the cluster file system, adds them to a MapReduce job's
 * classpath and deletes them afterwards. The jar list comes from a colon-separated classpath
 * setting, is expanded to jar files by IWPathUtil.recursiveListJars and cached in a static list on
 * first use. addIWJarsToClassPath copies each jar under a base directory derived from cpRandPath,
 * only when it is missing there. cleanUpIWJars deletes that whole directory, so both calls must
 * get the same cpRandPath. Both do nothing unless iw_jobs_classpath_runtime_add is true.
 */
package milerix.tools.hadoop.mapreduce;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConf;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IngestionFileSystemUtil;

import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IWClasspathUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(IWClasspathUtil.class.getName());
    /**
     * Filled once by getIWLibJars and never cleared; empty means not yet loaded, so an expansion
     * that finds no jars is repeated on every call.
     */
    private static final List<String> classPathJars = Lists.newArrayList();
    private static final List<String> exportClassPathJars = Lists.newArrayList();

    private static List<String> getRequiredLibs(){
        String classpath = IWConf.getStaticConf().getString("iw_jobs_mr_classpath");
        // iw_jobs_mr_classpath wins when set and non-empty; otherwise iw_jobs_classpath is used.
        if(classpath == null || classpath.isEmpty()){
            classpath = IWConf.getStaticConf().getString("iw_jobs_classpath");
        }
        // Only a missing fallback throws: an empty one splits to a list holding a single empty
        // string.
        if(classpath == null)
            throw new IWException("Looks like neither iw_jobs_mr_classpath nor iw_jobs_classpath is configured in IW_HOME/conf/conf.properties");
        return Lists.newArrayList(classpath.split(":"));
    }

    private static String getJobDepBasePath(String jobId){
        return IWPathUtil.getIWClasspathJarsHdfsBasePath(jobId);
    }

    private static boolean isJobRuntimeCP(){
        // Only the text true, in any letter case, enables this; a missing or any other value means
        // false.
        return "true".equalsIgnoreCase(IWConf.getStaticConf().getString("iw_jobs_classpath_runtime_add", "false"));
    }

    private static boolean isLogJobRuntimeCP() {
        return "true".equalsIgnoreCase(IWConf.getStaticConf().getString("iw_jobs_classpath_log_runtime_add", "false"));
    }

    public static void addIWJarsToClassPath(String mongoJobId, String jobTypeName, Job job, String cpRandPath){
        if(!isJobRuntimeCP()){
            return;
        }

        boolean shouldLog = isLogJobRuntimeCP();
        try {
            String jobDepBasePath = getJobDepBasePath(cpRandPath);
            LOGGER.debug("Adding job dependencies for job " + job.getJobName() + " at " + jobDepBasePath);
            long start = System.currentTimeMillis();
            Configuration conf = IngestionFileSystemUtil.getConf();
            FileSystem fs = FileSystem.get(conf);
            for (String depJarPath : IWClasspathUtil.getIWLibJars()) {
                Path src = new Path(depJarPath);
                // The local jar path is appended to the base path as plain text; e.g. with base
                // /tmp/cp/x, the local jar /lib/a.jar goes to /tmp/cp/x/lib/a.jar, mirroring the
                // local layout.
                Path dest = new Path(jobDepBasePath + depJarPath);
                // FileSystem.get normally returns a cached shared instance, so locking on it keeps
                // two threads in this JVM from both passing the exists check and copying the same
                // jar.
                synchronized (fs) {
                    if (!fs.exists(dest)) {
                        if (shouldLog)
                            LOGGER.debug("Copying " + src + " to " + dest + ", adding to job cp");
                        fs.copyFromLocalFile(src, dest);
                    }
                }

                // Every jar is added to the job classpath, whether it was just copied or was
                // already present.
                job.addArchiveToClassPath(dest);
            }
            long elapsed = System.currentTimeMillis() - start;
            LOGGER.debug("Time for adding dependencies : " + elapsed + "ms to " + jobDepBasePath);
        } catch (Exception e) {
            LOGGER.error("Error while trying to add dependencies " + Throwables.getStackTraceAsString(e));
            throw new IWException(e);
        }
    }

    /**
     * jobId is used only in the log message; the directory removed depends solely on cpRandPath.
     */
    public static void cleanUpIWJars(String jobId, String jobTypeName, String cpRandPath){
        try{
            if(!isJobRuntimeCP()){
                return;
            }

            String jobDepBasePath = getJobDepBasePath(cpRandPath);
            LOGGER.debug("Removing job dependencies for job id " + jobId  + " at " + jobDepBasePath);
            long start = System.currentTimeMillis();
            Configuration conf = IngestionFileSystemUtil.getConf();
            FileSystem fs = FileSystem.get(conf);
            // The recursive delete removes the whole base directory, including jars another job
            // may have added under the same cpRandPath.
            fs.delete(new Path(jobDepBasePath), true);
            long elapsed = System.currentTimeMillis() - start;
            LOGGER.debug("Time for removing dependencies : " + elapsed + "ms from " + jobDepBasePath);
        } catch (Exception e) {
            throw new IWException(e);
        }
    }

    /**
     * synchronized makes the first load happen once across threads; callers get the shared cached
     * list itself.
     */
    public static synchronized List<String> getIWLibJars(){
        if(!IWClasspathUtil.classPathJars.isEmpty()){
            return classPathJars;
        }else{
            IWClasspathUtil.classPathJars.addAll(IWPathUtil.recursiveListJars(IWClasspathUtil.getRequiredLibs(), true));
        }
        return IWClasspathUtil.classPathJars;
    }

    public static synchronized List<String> getIWExportLibJars(){
        if(!IWClasspathUtil.exportClassPathJars.isEmpty()){
            return exportClassPathJars;
        }else{
            IWClasspathUtil.exportClassPathJars.addAll(IWPathUtil.recursiveListJars(IWClasspathUtil.getRequiredExportLibs(), true));
        }
        return IWClasspathUtil.exportClassPathJars;
    }
    
    private static List<String> getRequiredExportLibs(){
        String classpath = IWConf.getStaticConf().getString("iw_export_classpath");
        // Unlike getRequiredLibs, there is no fallback setting, and an empty value throws as well
        // as a missing one.
        if(classpath == null || classpath.isEmpty())
        	throw new IWException("Looks like iw_export_classpath is not configured in IW_HOME/conf/conf.properties");
        return Lists.newArrayList(classpath.split(":"));
    }
}
