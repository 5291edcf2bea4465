/*
 * Reports lifecycle state changes of tables, sources, pipelines and cubes to a remote governor
 * HTTP service. Each public method is a one-line wrapper that passes a fixed entity type and
 * action name to processState, which builds the request, parses the JSON reply and decides whether
 * the change was accepted. Tables go as a POST whose JSON body carries the table id and whose
 * query carries job_id and job_type; other types use a PUT with the id in the path and no body. A
 * failed attempt is retried up to three times with a five second pause, and a final failure is
 * logged, not thrown. Host, port and timeout are read from configuration once, when the class
 * loads.
 */
package milerix.tools;

import com.google.common.base.Throwables;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConf;
import milerix.tools.hadoop.mapreduce.IWJob;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Governor {
	/**
	 * Entity type names; TABLE selects the POST branch, and the others are placed verbatim as the
	 * path segment after /api/.
	 */
	private static final String TABLE               = "table";
	private static final String SOURCE              = "source";
	private static final String PIPELINE            = "pipeline";
	private static final String CUBE				= "cube";

	/**
	 * Action names are sent verbatim as the path segment after /process/, so the governor sees
	 * these string values, not the constant names.
	 */
	private static final String meta_fetch                      = "meta_fetch";
	private static final String meta_completed                  = "meta_completed";
	private static final String additional_meta_completed       = "additional_meta_completed";
	private static final String stage_data                      = "stage_data";
	private static final String stage_data_completed            = "stage_data_completed";
	private static final String crawl                           = "crawl";
	private static final String crawl_after_stage               = "crawl_after_stage";
	private static final String crawl_completed                 = "crawl_completed";
	private static final String crawl_aborted                   = "crawl_aborted";
	private static final String stage_delta                     = "stage_delta";
	private static final String stage_delta_completed           = "stage_delta_completed";
	private static final String crawl_file                      = "crawl_file";
	private static final String fail_file                       = "fail_file";
	private static final String export_data                     = "export_data";
	private static final String export_data_completed           = "export_data_completed";
	private static final String fetch_delta                     = "fetch_delta";
	private static final String fetch_delta_completed           = "fetch_delta_completed";
	private static final String merge_delta                     = "merge_delta";
	private static final String merge_delta_completed           = "merge_delta_completed";
	private static final String merge_delta_after_fetch         = "merge_delta_after_fetch";
	/**
	 * Named source_switch but sent as "switch"; tableSwitch is its only user here.
	 */
	private static final String source_switch                   = "switch";
	private static final String switch_completed                = "switch_completed";
	private static final String switch_after_merge_delta        = "switch_after_merge_delta";
	private static final String reorganize_data                 = "reorganize_data";
	private static final String reorganize_data_completed       = "reorganize_data_completed";
	private static final String fetch_delta_after_stage         = "fetch_delta_after_stage";
	private static final String build                           = "build";
	private static final String build_completed                 = "build_completed";
	private static final String delete_data                     = "delete_data";
	private static final String delete_data_completed           = "delete_data_completed";
	private static final String generate_cache                  = "generate_cache";
	private static final String generate_cache_completed        = "generate_cache_completed";
	private static final String destroy_cache                   = "destroy_cache";
	private static final String destroy_cache_completed         = "destroy_cache_completed";
	/**
	 * Every failure wrapper below sends this one action except sourceFileCrawlFailed, which sends
	 * fail_file.
	 */
	private static final String fail                            = "fail";

	private static final String govUrl                          = IWConf.getStaticConf().getString("governor_ip");
	private static final String govPort                         = IWConf.getStaticConf().getString("governor_port");

	/**
	 * Configured in seconds and converted here, so the default 30 gives 30000 ms; it is applied
	 * only as the read timeout of each connection.
	 */
	private static final int    govRequestTimeoutMs             = IWConf.getConfig().getInt("governor_request_timeout_sec", 30) * 1000;
	// Max number of attempts to update the entity state on the governor
	private static final int    totalNumRetries                 = 3;
	// Timeout between retries in milliseconds
	private static final int    retryTimeoutMs                  = 5000;

    private static final Logger LOGGER = LoggerFactory.getLogger(Governor.class.getName());

    /**
     * Sends one state-change request and retries it on any failure; jobType reaches the governor
     * only in the table branch, and entityType and methodAction are expected to be the constants
     * above.
     */
    private static void processState(String jobId, String entityId, String entityType, String methodAction, String jobType) {

    	HttpURLConnection 	conn 	= null;

		boolean 			success	= false;
		int 				retries	= 0;
		// A null jobType becomes the literal text "null", so table requests always carry a
		// job_type parameter, for example job_type=null.
		if(jobType == null) { jobType = "null";}
		LOGGER.info("jobType is :" +jobType);

		// retries is incremented in the test, so attempts run with retries at 1, 2 and 3 and the
		// loop stops early once success is set. The pause follows every failure, so a third failed
		// attempt still waits 5000 ms before the final log, and a call that never succeeds takes
		// at least about 15 seconds plus request time.
		while(retries++ < totalNumRetries && (! success)) {

			try {
				// Declared outside the inner try so the JSONException handler can log the raw
				// reply; it is reset at the start of each attempt.
				String		response	= "";

				try {
					// Compares the literal "table", the value of TABLE; every other entity type
					// takes the PUT branch.
					if(entityType.equals("table")){
						// for table process Id is different, passed inside body(json)
						JSONObject parameters = new JSONObject();
						// Serializes to {"tables":[{"table_id":"<entityId>"}]}, so exactly one
						// table is sent per call.
						parameters.put("tables", new JSONObject[] { (new JSONObject()).put("table_id", entityId) });

						URL url = new URL("http://" + govUrl + ":" + govPort + "/api/tables/process/" + methodAction + "?job_id="+jobId + "&job_type="+jobType);
						LOGGER.info("URL is  :"+ url.toString());

						conn = (HttpURLConnection) url.openConnection();
						conn.setDoOutput(true);
						conn.setDoInput(true);
						conn.setRequestMethod("POST");
						conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
						conn.setReadTimeout(govRequestTimeoutMs);

						// The body must be written and flushed before getInputStream below, which
						// completes the request and reads the reply.
						OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
						wr.write(parameters.toString());
						wr.flush();
					}
					else {
						// For source S1, job J1 and action meta_fetch this gives
						// /api/source/S1/process/meta_fetch?job_id=J1; the PUT carries no body.
						URL url = new URL("http://" + govUrl + ":" + govPort + "/api/" + entityType + "/" + entityId +
								"/process/" + methodAction + "?job_id="+jobId);

						conn = (HttpURLConnection) url.openConnection();
						conn.setDoOutput(true);
						conn.setRequestMethod("PUT");
						conn.setRequestProperty("Content-Type", "application/json");
						conn.setReadTimeout(govRequestTimeoutMs);
						conn.connect();
					}

					// For an HTTP error status getInputStream throws an IOException, which lands
					// in the generic catch and counts as a failed attempt.
					BufferedReader	bReader		= new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String 			line		= null;

					// Lines are joined without separators, which JSON parsing tolerates; a reply
					// that is not JSON raises JSONException when parsed.
					while ((line = bReader.readLine()) != null) {
						response += line;
					}

					// Now parse the response
					JSONObject 	jsonResponse	= new JSONObject(response);

					if(entityType.equals("table")) {
						// Table replies nest the outcome as result.tables[0].response.result, and
						// reading only index 0 matches the single table sent. A missing key throws
						// JSONException and a value of another type throws ClassCastException, and
						// either ends the attempt.
						JSONObject result = (JSONObject) jsonResponse.get("result");
						JSONArray resultArray = (JSONArray) result.get("tables");
						JSONObject tableResponse = (JSONObject) resultArray.get(0);
						JSONObject tableResult = (JSONObject) tableResponse.get("response");
						// A JSON null and the string "null" both print as "null", so either marks
						// a rejection; the log below shows the top-level error while the thrown
						// message uses the table-level error.
						if(tableResult.get("result").toString().compareToIgnoreCase("null") == 0) {
							LOGGER.error("{} {}: {}", jobId, IWJob.JOB_TYPE.STATEPROCESS.name(), "Failed to update the state of " + entityType + ": " + entityId +
									" for action: " + methodAction);
							LOGGER.error("{} {}: {}", jobId, IWJob.JOB_TYPE.STATEPROCESS.name(), jsonResponse.get("error").toString());
							throw new IWException("Error: " + tableResult.get("error").toString());
						}
					}

					// Runs for every entity type, tables included, after the table-level check; a
					// result of null here also rejects the change.
					if (jsonResponse.get("result").toString().compareToIgnoreCase("null") == 0) {
						LOGGER.error("Failed to update the state of " + entityType + ": " + entityId +
								" for action: " + methodAction);
						LOGGER.error(jsonResponse.get("error").toString());
						throw new IWException("Error: " + jsonResponse.get("error").toString());
					}

					LOGGER.info("Current state of " + entityType + ": " + entityId +
							" is " + jsonResponse.get("result"));

					// Set only after the reply passed every check, which ends the loop.
					success			= true;
				}
				catch (JSONException ex) {
					// Each handler rethrows as IWException, so parse errors, governor rejections
					// and connection failures all reach the outer catch alike and each of them is
					// retried.
					LOGGER.error("Unable to parse the response from governor: \n" + response, ex);
					throw new IWException(ex);
				}
				catch (IWException ex) {
					LOGGER.error("Exception: " + Throwables.getStackTraceAsString(ex));
					throw new IWException(ex);
				}
				catch (Exception ex) {
					LOGGER.error("Failed to communicate with Governor service. ", ex);
					throw new IWException(ex);
				}
				finally {
					// Runs after every attempt, successful or not, and the next attempt opens a
					// fresh connection.
					if(conn != null) {
						conn.disconnect();
					}
				}
			}
			catch(Exception ex) {
				// A failed attempt ends here and waits retryTimeoutMs before the loop test decides
				// whether another attempt runs.
				LOGGER.warn("Retry attempt: " + retries + " after " + retryTimeoutMs + " milliseconds");

				try {
					Thread.sleep(retryTimeoutMs);
				}
				catch(InterruptedException iex) {
					// On interruption the flag is restored and retrying stops at once, leaving
					// success false so the failure below is logged.
					LOGGER.error("Caught: " + Throwables.getStackTraceAsString(iex));
					Thread.currentThread().interrupt();
					break;
				}
			}
		}

		// The failure is only logged; the caller gets no signal that the governor never
		// acknowledged the change.
		if (! success) {
			LOGGER.error("Failed to process entity state after " + totalNumRetries + " attempt(s). " +
					"This may result in entity to remain locked after job finishes.");
		}
    }

    /* Table specific functions */

    public static void tableStageData(String jobId, String entityId) {
    	// Start and completion wrappers like this one pass a null jobType, which processState
    	// turns into job_type=null.
    	processState(jobId, entityId, TABLE, stage_data,null);
    }

    public static void tableStageDataCompleted(String jobId, String entityId) {
    	processState(jobId, entityId, TABLE, stage_data_completed,null);
    }

	/**
	 * Table failure wrappers forward the caller's jobType with the fail action;
	 * tableStageDeltaFailed below sends the identical request.
	 */
	public static void tableStageDataFailed(String jobId, String entityId,String jobType) {
    	processState(jobId, entityId, TABLE, fail,jobType);
    }

	public static void tableStageDeltaFailed(String jobId, String entityId,String jobType) {
		processState(jobId, entityId, TABLE, fail,jobType);
	}

	public static void tableStageDelta(String jobId, String entityId) {
		processState(jobId, entityId, TABLE, stage_delta,null);
	}

	public static void tableStageDeltaCompleted(String jobId, String entityId) {
		processState(jobId, entityId, TABLE, stage_delta_completed,null);
	}

    public static void tableCrawl(String jobId, String entityId) {
    	processState(jobId, entityId, TABLE, crawl,null);
    }

    public static void tableCrawlAfterStage(String jobId, String entityId) {
    	processState(jobId, entityId, TABLE, crawl_after_stage,null);
    }

    public static void tableCrawlCompleted(String jobId, String entityId) {
    	processState(jobId, entityId, TABLE, crawl_completed,null);
    }

	public static void tableCrawlFailed(String jobId, String entityId,String jobType) {
    	processState(jobId, entityId, TABLE, fail,jobType);
    }

    public static void tableCrawlAborted(String jobId, String entityId) {
    	processState(jobId, entityId, TABLE, crawl_aborted,null);
    }

    public static void tableDeltaFetch(String jobId, String entityId) {
    	processState(jobId, entityId, TABLE, fetch_delta,null);
    }

    public static void tableFetchAfterStage(String jobId, String entityId) {
    	processState(jobId, entityId, TABLE, fetch_delta_after_stage,null);
    }

    public static void tableDeltaFetchCompleted(String jobId, String entityId) {
    	processState(jobId, entityId, TABLE, fetch_delta_completed,null);
    }

	public static void tableDeltaFetchFailed(String jobId, String entityId,String jobType) {
    	processState(jobId, entityId, TABLE, fail,jobType);
    }

    public static void tableMergeAfterFetch(String jobId, String entityId) {
    	processState(jobId, entityId, TABLE, merge_delta_after_fetch,null);
    }

    public static void tableDeleteData(String jobId, String entityId) {
    	processState(jobId, entityId, TABLE, delete_data,null);
    }

    public static void tableDeleteDataCompleted(String jobId, String entityId) {
    	processState(jobId, entityId, TABLE, delete_data_completed,null);
    }

	public static void tableDeleteDataFailed(String jobId, String entityId,String jobType) {
    	processState(jobId, entityId, TABLE, fail,jobType);
    }

    /**
     * Unlike most start wrappers, the switch and cache wrappers pass jobType through instead of
     * null.
     */
    public static void tableSwitch(String jobId, String entityId,String jobType) {
    	processState(jobId, entityId, TABLE, source_switch,jobType);
    }

    public static void tableSwitchCompleted(String jobId, String entityId,String jobType) {
    	processState(jobId, entityId, TABLE, switch_completed,jobType);
    }

    public static void tableSwitchAfterMerge(String jobId, String entityId) {
    	// switch_after_merge_delta is a single action of its own, sent in one request like every
    	// other wrapper.
    	processState(jobId, entityId, TABLE, switch_after_merge_delta,null);
    }

	public static void tableSwitchFailed(String jobId, String entityId,String jobType) {
    	processState(jobId, entityId, TABLE, fail,jobType);
    }

    public static void tableReorganize(String jobId, String entityId) {
    	processState(jobId, entityId, TABLE, reorganize_data,null);
    }

    public static void tableReorganizeCompleted(String jobId, String entityId) {
    	processState(jobId, entityId, TABLE, reorganize_data_completed,null);
    }

	public static void tableReorganizeFailed(String jobId, String entityId,String jobType) {
    	processState(jobId, entityId, TABLE, fail,jobType);
    }

    public static void tableMergeDelta(String jobId, String entityId) {
    	processState(jobId, entityId, TABLE, merge_delta,null);
    }

    public static void tableMergeDeltaCompleted(String jobId, String entityId) {
    	processState(jobId, entityId, TABLE, merge_delta_completed,null);
    }

	public static void tableMergeDeltaFailed(String jobId, String entityId,String jobType) {
    	processState(jobId, entityId, TABLE, fail,jobType);
    }

    public static void tableExportData(String jobId, String entityId) {
    	processState(jobId, entityId, TABLE, export_data,null);
    }

    public static void tableExportDataCompleted(String jobId, String entityId) {
    	processState(jobId, entityId, TABLE, export_data_completed,null);
    }

	public static void tableExportDataFailed(String jobId, String entityId,String jobType) {
		processState(jobId, entityId, TABLE, fail,jobType);
    }

    public static void tableGenerateCache(String jobId, String entityId, String jobType) {
    	processState(jobId, entityId, TABLE, generate_cache,jobType);
    }

	public static void tableGenerateCacheCompleted(String jobId, String entityId, String jobType) {
    	processState(jobId, entityId, TABLE, generate_cache_completed,jobType);
    }

    public static void tableGenerateCacheFailed(String jobId, String entityId,String jobType) {
		processState(jobId, entityId, TABLE, fail,jobType);
    }

	public static void tableDestroyCache(String jobId, String entityId, String jobType) {
    	processState(jobId, entityId, TABLE, destroy_cache,jobType);
    }

	public static void tableDestroyCacheCompleted(String jobId, String entityId, String jobType) {
    	processState(jobId, entityId, TABLE, destroy_cache_completed,jobType);
    }

    public static void tableDestroyCacheFailed(String jobId, String entityId,String jobType) {
		processState(jobId, entityId, TABLE, fail,jobType);
    }

    /* Metadata specific functions */

    public static void tableMetadataCrawlCompleted(String jobId, String entityId) {
    	processState(jobId, entityId, TABLE, meta_completed,null);
    }

    public static void tableMetadataCrawlFail(String jobId, String entityId) {
    	// Passes null, so this table failure carries job_type=null unlike the other table failure
    	// wrappers.
    	processState(jobId, entityId, TABLE, fail,null);
    }

    public static void sourceRDBMSMetaOrCrawl(String jobId, String entityId, String jobType) {
        // equalsIgnoreCase on the literal accepts a null jobType; anything other than SCHEMA, null
        // included, reports a crawl, and jobType is not sent because the source branch ignores it.
        if ("SCHEMA".equalsIgnoreCase(jobType)) { // jobType can be null
    	    processState(jobId, entityId, SOURCE, meta_fetch, null);
        }
        else {
            processState(jobId, entityId, SOURCE, crawl,null);
        }
    }

    public static void sourceRDBMSMetaOrCrawlCompleted(String jobId, String entityId, String jobType) {
        if ("SCHEMA".equalsIgnoreCase(jobType)) { // jobType can be null
    	    processState(jobId, entityId, SOURCE, meta_completed,null);
        }
        else {
            processState(jobId, entityId, SOURCE, crawl_completed,null);
        }
    }

    public static void sourceRDBMSMetaOrCrawlFailed(String jobId, String entityId, String jobType) {
        // jobType is accepted but not used; the same fail action is sent whether a schema fetch or
        // a crawl failed.
        processState(jobId, entityId, SOURCE, fail,null);
    }

    public static void sourceMetaFetch(String jobId, String entityId) {
    	processState(jobId, entityId, SOURCE, meta_fetch,null);
    }

    public static void sourceMetaFetchCompleted(String jobId, String entityId) {
    	processState(jobId, entityId, SOURCE, meta_completed,null);
    }

    public static void sourceAdditionalMetaFetchCompleted(String jobId, String entityId) {
    	processState(jobId, entityId, SOURCE, additional_meta_completed,null);
    }

    public static void sourceAdditionalMetaFetchFailed(String jobId, String entityId) {
    	processState(jobId, entityId, SOURCE, fail,null);
    }

    public static void sourceMetaOrAdditionalMetaFetchFailed(String jobId, String entityId) {
    	processState(jobId, entityId, SOURCE, fail,null);
    }

    public static void sourceRDBMSCrawl(String jobId, String entityId) {
    	processState(jobId, entityId, SOURCE, crawl,null);
    }

    public static void sourceRDBMSCrawlCompleted(String jobId, String entityId) {
    	processState(jobId, entityId, SOURCE, crawl_completed,null);
    }

    public static void sourceRDBMSCrawlFailed(String jobId, String entityId) {
    	processState(jobId, entityId, SOURCE, fail,null);
    }

    public static void sourceFileCrawl(String jobId, String entityId) {
    	// File crawls start with crawl_file but complete with the shared crawl_completed action.
    	processState(jobId, entityId, SOURCE, crawl_file,null);
    }

    public static void sourceFileCrawlCompleted(String jobId, String entityId) {
    	processState(jobId, entityId, SOURCE, crawl_completed,null);
    }

    public static void sourceFileCrawlFailed(String jobId, String entityId) {
    	// Sends fail_file rather than fail, the only failure wrapper that does.
    	processState(jobId, entityId, SOURCE, fail_file,null);
    }

    public static void pipelineBuildCompleted(String jobId, String entityId) {
    	processState(jobId, entityId, PIPELINE, build_completed,null);
    }

    public static void pipelineBuildFailed(String jobId, String entityId) {
    	processState(jobId, entityId, PIPELINE, fail,null);
    }

    public static void pipelineDeleteDataCompleted(String jobId, String entityId) {
    	processState(jobId, entityId, PIPELINE, delete_data_completed,null);
    }

    public static void pipelineDeleteDataFailed(String jobId, String entityId) {
    	processState(jobId, entityId, PIPELINE, fail,null);
    }

    public static void pipelineExportCompleted(String jobId, String entityId) {
    	processState(jobId, entityId, PIPELINE, export_data_completed,null);
    }

    public static void pipelineExportFailed(String jobId, String entityId) {
    	processState(jobId, entityId, PIPELINE, fail,null);
    }

    /*
    * Trigger pipeline metadata fetch
    * */
    public static void pipelineMetadataStart(String jobId, String entityId) {
        processState(jobId, entityId, PIPELINE, meta_fetch,null);
    }

    public static void pipelineMetadataCompleted(String jobId, String entityId) {
        processState(jobId, entityId, PIPELINE, meta_completed,null);
    }

    public static void pipelineMetadataFailed(String jobId, String entityId) {
        processState(jobId, entityId, PIPELINE, fail,null);
    }

    /*
     * Cube specific events handling
     * */
    public static void cubeBuild(String jobId, String entityId) {
    	// Cube requests take the PUT branch, for example
    	// /api/cube/<id>/process/build?job_id=<jobId>.
    	processState(jobId, entityId, CUBE, build,null);
    }

    public static void cubeBuildCompleted(String jobId, String entityId) {
    	processState(jobId, entityId, CUBE, build_completed,null);
    }

    public static void cubeBuildFailed(String jobId, String entityId) {
    	processState(jobId, entityId, CUBE, fail,null);
    }

    public static void cubeDeleteData(String jobId, String entityId) {
    	processState(jobId, entityId, CUBE, delete_data,null);
    }

    public static void cubeDeleteDataCompleted(String jobId, String entityId) {
    	processState(jobId, entityId, CUBE, delete_data_completed,null);
    }

    public static void cubeDeleteDataFailed(String jobId, String entityId) {
    	processState(jobId, entityId, CUBE, fail,null);
    }
}
