/*
 * Reads and removes a named cube, plus the model and project derived from its name, on a cube
 * server reached over HTTP at host:port. The getters send GET requests and return null on any
 * error. deleteCubeIfExists uses those nulls as existence checks before running the private
 * disable, purge and delete calls in a fixed order. jobID goes to the client factory and into
 * error logs, and close releases the client.
 */
package milerix.tools.purge;

import com.google.common.base.Throwables;

import milerix.tools.config.IWConf;
import milerix.tools.cube.client.RestClient;
import milerix.tools.cube.client.RestClientFactory;
import milerix.tools.cube.client.RestClientType;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CubeEngineRestClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(CubeEngineRestClient.class);
    
    String host;
    int port;
    String baseUrl;
    String userName;
    String password;
    RestClient client;
    String jobID;

    public CubeEngineRestClient(String host, int port, String userName, String password , String jobID) {
        init(host, port, userName, password,jobID);
    }

    private void init(String host, int port, String userName, String password, String jobID) {
        this.host = host;
        this.port = port;
        this.userName = userName;
        this.password = password;
        this.baseUrl = "http://" +host+":" +port +"/kylin/api";
        this.jobID = jobID;
        // Only a value equal to "true", ignoring case, selects the Jersey client; the default
        // "false" and any other value fall back to the HTTP client.
        String isJerseyClient = IWConf.getConfig().getString("CUBE_JERSEY_REST_CLIENT", "false");
        if(isJerseyClient.equalsIgnoreCase("true")){
            client = RestClientFactory.getClient(RestClientType.JERSEY, jobID);
        }else {
            client = RestClientFactory.getClient(RestClientType.HTTP, jobID);
        }
    }

    /**
     * Returns the GET response body, or null when the request throws for any reason, so a caller
     * cannot tell a missing cube from a failed call.
     */
    public String getCube(String cubeName) {
        try {
            String url = this.baseUrl + "/cubes/" + cubeName;
            LOGGER.debug("Get cube url: " +url);
            return client.executeGetRequest(url);
        } catch (Exception e) {
            LOGGER.debug("error while getting cube, " +e.getMessage());
            return null;
        }
    }

    public String getModel(String cubeName) {
        try {
            // Model and project names are the cube name with a fixed prefix, e.g. cube "sales"
            // maps to "/models/model_sales" and "/projects/project_sales".
            String url = this.baseUrl + "/models/model_" + cubeName;
            LOGGER.debug("Get model url: " +url);
            return client.executeGetRequest(url);
        } catch (Exception e) {
            LOGGER.debug("error while getting model, " +e.getMessage());
            return null;
        }
    }

    public String getProject(String cubeName) {
        try {
            String url = this.baseUrl + "/projects/project_" + cubeName;
            LOGGER.debug("Get project url: " +url);
            return client.executeGetRequest(url);
        } catch (Exception e) {
            LOGGER.debug("error while getting project, " +e.getMessage());
            return null;
        }
    }

    private String deleteCube(String cubeName) throws IOException {
        String url = this.baseUrl + "/cubes/" + cubeName;
        LOGGER.debug("delete cube url: " +url);
        return client.executeDeleteRequest(url);
    }

    private String deleteModel(String cubeName) throws IOException {
        String url = this.baseUrl + "/models/model_" + cubeName;
        LOGGER.debug("delete model url: " +url);
        return client.executeDeleteRequest(url);
    }

    private String deleteProject(String cubeName) throws IOException {
        String url = this.baseUrl + "/projects/project_" + cubeName;
        LOGGER.debug("delete project url: " +url);
        return client.executeDeleteRequest(url);
    }

    private String disableCube(String cubeName) throws IOException {
        String url = this.baseUrl + "/cubes/" + cubeName + "/disable";
        LOGGER.debug("disable cube url: " +url);
        // Disable and purge are PUTs with an empty body; the action is carried only by the URL
        // suffix.
        return client.executePutRequest(url, "");
    }

    private String purgeCube(String cubeName) throws IOException {
        String url = this.baseUrl + "/cubes/" + cubeName + "/purge";
        LOGGER.debug("purge cube url: " +url);
        return client.executePutRequest(url, "");
    }

    public void deleteCubeIfExists(String cubeName) {
        try {
            // The cube is disabled, then purged, then deleted; each step starts only after the
            // previous one returned, and an exception in any step skips all remaining ones,
            // including the model and project checks.
            if (getCube(cubeName) != null) {
                disableCube(cubeName);
                purgeCube(cubeName);
                deleteCube(cubeName);
            }

            // Model and project are checked independently of the cube, so a leftover model or
            // project is still removed when the cube itself is already gone.
            if (getModel(cubeName) != null) {
                deleteModel(cubeName);
            }

            if (getProject(cubeName) != null) {
                deleteProject(cubeName);
            }
        } catch (Exception e) {

            LOGGER.debug("{} {} Error  while deleting cube: {}", jobID, "CUBE", e.getMessage());
            // Checked exceptions are wrapped in a RuntimeException and unchecked ones are rethrown
            // as they are, so the failure reaches the caller after the debug log.
            Throwables.propagate(e);
        }
    }

    public void close() throws IOException {
        client.close();
    }
}
