import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A custom REST source's executor (connection.class_name "CustomPages"): from the base URL's page N on, page N+1 ... until a page with no "name". */
public class CustomPages extends milerix.tools.stub.CustomRestExecutor {
    private int page = 1;

    public boolean isValidResponse(String response) {
        return response.contains("\"name\"");
    }

    public List<String> getBaseUrlCollection(List<String> baseUrls, String watermark) {
        Matcher m = Pattern.compile("(\\d+)$").matcher(baseUrls.isEmpty() ? "" : baseUrls.get(0));
        page = m.find() ? Integer.parseInt(m.group(1)) : 1;
        return baseUrls;
    }

    public String getNextUrl(List<String> baseUrls, String watermark, String response) {
        return baseUrls.get(0).replaceAll("\\d+$", String.valueOf(++page));
    }

    public String getNextWaterMark(List<String> baseUrls, String watermark, String response) {
        return null;
    }
}
