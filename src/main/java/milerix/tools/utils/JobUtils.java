/*
 * Builds links to job pages in the web UI for several entity kinds. getEntityJobUrl picks the
 * builder by entity type and treats table, table_group and source alike as source crawl jobs. Any
 * other type throws. Each builder prefixes its path with the scheme, host and port from
 * getHostPort, which reads them from IWConf on every call.
 */
package milerix.tools.utils;

import milerix.tools.config.IWConf;

public class JobUtils {


    public static String getEntityJobUrl(String entityType, String entityId, String jobId) {
        switch (entityType) {
            case "table":
            case "table_group":
            case "source" :
                return getSourceJobUrl(entityId , jobId);
            case "pipeline" :
                return getPipelineJobUrl(entityId , jobId);
            case "cube" :
                return getCubeJobUrl(entityId , jobId);
            case "workflow" :
                return getWorkflowJobUrl(entityId , jobId);
            default:
                throw new UnsupportedOperationException(String.format("Unsupported entity Type %s", entityType));

        }


    }
    public static String getSourceJobUrl(String sourceId , String jobId) {
        String address= getHostPort();
        return address+"/sources/src/"+sourceId+"/crawl/job/"+jobId;
    }
    public static String getWorkflowJobUrl(String workflowId, String runId) {
        String address=  getHostPort();
        return address+"/workflow/"+workflowId+"/build/"+runId;
    }
    public static String getPipelineJobUrl(String pipelineId,String jobId){
        String address=  getHostPort();
        return address+"/pipeline/"+pipelineId+"/build/job/"+jobId;
    }
    public static String getCubeJobUrl(String cubeId , String jobId) {
        String address=  getHostPort();
        return address+"/cube/"+cubeId+"/build/job/"+jobId;
    }
    private static String getHostPort() {

        String host ;
        if(IWConf.getConfig().containsKey("ui_url")){
            host=IWConf.getConfig().getString("ui_url","localhost");
        }else {
            host = IWConf.getConfig().getString("metadbip", "localhost");
            host = host.replaceAll(":\\d+", "");
        }
        String port=IWConf.getConfig().getString("ui_port","3000");
        String httpsEnabled=IWConf.getConfig().getString("meteor_https_enabled","false");
        String prefix="http://";
        if(httpsEnabled.equalsIgnoreCase("true")){
            prefix="https://";
            port=IWConf.getConfig().getString("meteor_https_port","2000");
        }
        return prefix+host+":"+port;
    }



}
