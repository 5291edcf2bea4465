/*
 * Starts an in-process HTTP server that answers every path with the same page of fields, records
 * and a next link, writes a configuration that points both authentication and data requests at it,
 * and runs GenericRestStub.main on that file. The token response is that same page, so it has no
 * access_token for the response_value path to find. The run is expected to throw a
 * RuntimeException, leave the configuration bytes unchanged and write no other file into the
 * folder.
 */
package milerix.tools.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** GenericRestStub's main over a local API whose every answer is one query page. */
public class GenericRestStubTest {

    /** A token response without the token stops the run: no data request, the configuration file is left as it was. */
    @Test
    public void failedAuthenticationLeavesTheConfigurationUnchanged() throws Exception {
        // Port 0 lets the system pick a free port, and base then reads the port actually bound.
        HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/", x -> {
            byte[] body = "{\"fields\": [{\"name\": \"Id\"}], \"records\": [{\"Id\": \"1\"}], \"next\": \"/services/data/v50.0/query/01g-2000\"}".getBytes();
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        api.start();
        Path dir = Files.createTempDirectory("generic-rest-stub");
        String base = "http://127.0.0.1:" + api.getAddress().getPort();
        String conf = "{\"instance_url_prefix\": \"" + base + "\", \"api_version\": \"50.0\", \"salesforce_objectName\": \"Account\","
                + " \"auth\": {\"auth_url\": \"" + base + "/services/oauth2/token\", \"http_method\": \"POST\", \"request_content\": \"grant_type=password\", \"request_header\": [],"
                + " \"response_value\": [{\"response_key\": \"session\", \"json_path\": \"$.access_token\"}]},"
                + " \"data_request\": {\"http_method\": \"GET\", \"request_state\": \"/services/data/v50.0/query/?q=\", \"request_state_json_path\": \"$.next\", \"data_json_path\": \"$.records\","
                + " \"dump_data_path\": \"" + dir + "/\", \"request_header\": [{\"header_key\": \"Authorization\", \"header_value\": \"\"}]}}";
        Files.write(dir.resolve("conf.json"), conf.getBytes());
        try {
            // The server is stopped in finally, so it stops even when the assertion fails.
            assertThrows(RuntimeException.class, () -> GenericRestStub.main(new String[] {dir.resolve("conf.json").toString()}));
        } finally {
            api.stop(0);
        }
        assertEquals(conf, new String(Files.readAllBytes(dir.resolve("conf.json"))));
        // Only conf.json is in the folder, so nothing was dumped to dump_data_path.
        assertEquals(1, dir.toFile().list().length);
    }
}
