/*
 * Turns a fixed-width table's MongoDB configuration into parser settings and runs type detection
 * on a sample of the table's files. The getters read the padding character, encoding, and header
 * and footer counts from the table's file properties. The column list becomes start-and-width
 * spans, which are serialized to JSON in the Hadoop Configuration. The spans also choose the
 * parser: the Univocity one when no spans overlap and the IW one when some do. TypeDetector then
 * reads rows from that parser.
 */
package milerix.tools.filecrawler.generic.parser.csv;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.BasicDBList;
import com.mongodb.DBObject;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConstants;
import milerix.tools.config.SourceConfig;
import milerix.tools.filecrawler.generic.CrawlHelper;
import milerix.tools.filecrawler.generic.typedetection.Datatype;
import milerix.tools.filecrawler.generic.typedetection.csv.TypeDetector;
import milerix.tools.hadoop.conf.IWConfiguration;
import milerix.tools.utils.IWUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FixedWidthUtil {
  private static final Logger LOGGER = LoggerFactory.getLogger(FixedWidthUtil.class);

  /**
   * Reverses serialize by parsing a JSON array into StartPositionAndWidth objects; any Jackson
   * failure becomes an IWException.
   */
  public static List<StartPositionAndWidth> deserializeList(String json) {
    return FixedWidthUtil.fromJSON(new TypeReference<List<StartPositionAndWidth>>() {
    }, json);
  }

  private static <T> T fromJSON(final TypeReference<T> type, final String jsonPacket) {
    T data = null;
    try {
      data = new ObjectMapper().readValue(jsonPacket, type);
    } catch (Exception e) {
      throw new IWException(e);
    }
    return data;
  }

  public static String serialize(List<StartPositionAndWidth> list) {
    try {
      return new ObjectMapper().writeValueAsString(list);
    } catch (JsonProcessingException e) {
      throw new IWException(e);
    }
  }

  public static Map<String, Datatype> detectTypes(DBObject tableObjFromJob, FileSystem inputFs, FileSystem outputFs, String sourceBasePath,
                                                  String hostType, DBObject sourceObj) {
    AbstractFlatFileParser parser = null;
    InputStream in = null;
    try {
      boolean recursive = CSVUtils.getIngestSubdir(tableObjFromJob, sourceObj);
      String includeFilter = CSVUtils.getIncludeFilter(tableObjFromJob, sourceObj);
      String excludeFilter = CSVUtils.getExcludeFilter(tableObjFromJob, sourceObj);
      // The sample stream comes from the table path with its include and exclude filters, and
      // descends into subfolders only when ingest-subdir is set.
      String tablePath = CSVUtils.getTablePath(tableObjFromJob, sourceBasePath, inputFs, outputFs);
      in = CrawlHelper.getInputStreamForTypeDetection(tablePath, includeFilter, excludeFilter, hostType, recursive,
          inputFs, outputFs, tableObjFromJob);

      char paddingChar = FixedWidthUtil.getPaddingCharacter(tableObjFromJob);


      CrawlHelper.isRecordLevelProcessing(tableObjFromJob);

      String encoding = FixedWidthUtil.getEncoding(tableObjFromJob);

      int headerCount = FixedWidthUtil.getHeaderCount(tableObjFromJob);
      int footerCount = FixedWidthUtil.getFooterCount(tableObjFromJob);
      List<StartPositionAndWidth> startPositionAndWidthList = FixedWidthUtil.createStartPositionAndWidthList(tableObjFromJob);

      org.apache.hadoop.conf.Configuration configuration = IWConfiguration.getConf();
      configuration.set("flatfile.type", "FIXED_WIDTH");
      configuration.set("flatfile.inputfileencoding", encoding);
      configuration.setInt("flatfile.header.count", headerCount);
      configuration.setInt("flatfile.footer.count", footerCount);
      configuration.set("flatfile.parser", IWConstants.FIXED_WIDTH_PARSER_LIB);
      // During detection, rows are always treated as ending with a newline.
      configuration.setBoolean(FixedWidthConstants.FIXED_WIDTH_ROW_ENDS_WITH_NEW_LINE, true);
      configuration.set(FixedWidthConstants.FIXED_WIDTH_PADDING_CHARACTER, String.valueOf(paddingChar));
      configuration.set(FixedWidthConstants.FIXED_WIDTH_COLUMN_START_POS_AND_WIDTH, FixedWidthUtil.serialize(startPositionAndWidthList));

      // Overlapping spans select IW_FIXED_WIDTH and all others select UNIVOCITY_FIXED_WIDTH. The
      // three null arguments are left unset; the column layout reaches the parser through
      // configuration.
      boolean isOverlapped = isOverLapFixedWidthDefined(startPositionAndWidthList);
      if (!isOverlapped) {
        parser = FlatFileParserFactory.getParser("UNIVOCITY_FIXED_WIDTH", in, encoding, null, null, null, configuration);
      } else {
        parser = FlatFileParserFactory.getParser("IW_FIXED_WIDTH", in, encoding, null, null, null, configuration);
      }


      // Both limits are looked up per source by its _id. The defaults are 100 errors and 100
      // sampled rows.
      long errorThreshold = SourceConfig.getLong(sourceObj.get("_id").toString(), "CSV_ERROR_THRESHHOLD", 100L);
      TypeDetector td = new TypeDetector(parser, headerCount, footerCount, SourceConfig
          .getInt(sourceObj.get("_id").toString(), "CSV_TYPE_DETECTION_ROW_COUNT", 100), errorThreshold);
      Map<String, Datatype> types = td.detectTypes();
      return types;
    } finally {
      // The parser is closed before the stream. A failure to close the stream is only logged, so
      // it does not replace the result or an earlier exception.
      if (parser != null) {
        parser.close();
      }
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          LOGGER.warn("couldnt close input stream");
        }
      }
    }
  }


  /**
   * Reads pad_character from the file properties and falls back to '_' when it is absent, which
   * differs from the space in DEFAULT_PADDING_CHARACTER.
   */
  public static char getPaddingCharacter(DBObject tableObj) {
    DBObject tableConf = getTableConf(tableObj);
    DBObject fileProps = CrawlHelper.getFileProps(tableConf);
    return CrawlHelper.getEscapedChar(fileProps, "pad_character", "_".charAt(0));
  }

  /**
   * Falls back to UTF-8 when the file properties have no encoding.
   */
  public static String getEncoding(DBObject tableObj) {
    DBObject tableConf = getTableConf(tableObj);
    DBObject fileProps = CrawlHelper.getFileProps(tableConf);
    return IWUtil.getString(fileProps, "encoding", "UTF-8".toString());
  }

  public static DBObject getTableConf(DBObject obj) {
    return (DBObject) CrawlHelper.getNonNull(obj, "ingestion_configuration");
  }

  /**
   * Defaults to 0. A count above FIXED_WIDTH_MAX_HEADER_CNT throws IWException; a negative count
   * is not rejected.
   */
  public static int getHeaderCount(DBObject tableObj) {
    DBObject tableConf = getTableConf(tableObj);
    DBObject fileProps = CrawlHelper.getFileProps(tableConf);
    int headerCount = (int) CrawlHelper.getObject(fileProps, "header_rows_count", 0);
    if (headerCount > IWConstants.FIXED_WIDTH_MAX_HEADER_CNT) {
      throw new IWException("Header count cant be greater than " + IWConstants.FIXED_WIDTH_MAX_HEADER_CNT);
    }
    return headerCount;
  }

  /**
   * Returns 0 when footer_rows_count is absent. A value above FIXED_WIDTH_MAX_FOOTER_CNT throws
   * IWException.
   */
  public static int getFooterCount(DBObject tableObjFromJob) {
    DBObject tableConf = CrawlHelper.getTableConf(tableObjFromJob);
    DBObject fileProps = CrawlHelper.getFileProps(tableConf);
    if (fileProps.containsField("footer_rows_count")) {
      int footerCount = (int) CrawlHelper.getObject(fileProps, "footer_rows_count", 0);
      if (footerCount > IWConstants.FIXED_WIDTH_MAX_FOOTER_CNT) {
        throw new IWException("footer count cant be greater than " + IWConstants.FIXED_WIDTH_MAX_FOOTER_CNT);
      }
      return footerCount;
    }
    return 0;
  }

  /**
   * Builds one span per remaining column, in the order of the columns list, skipping columns
   * flagged as audit or as extracted from the file name. start_position and fieldWidth are copied
   * only when present.
   */
  public static List<StartPositionAndWidth> createStartPositionAndWidthList(DBObject tableObj) {
    BasicDBList columns = (BasicDBList)
        tableObj.get("columns");
    List<StartPositionAndWidth> list = new ArrayList<>();
    DBObject column = null;
    for (int i = 0; i < columns.size(); i++) {
      column = (DBObject) columns.get(i);

      Boolean isAuditColumn = false;
      if (column.containsField("isAuditColumn")) {
        isAuditColumn = (Boolean) column.get("isAuditColumn");
      }

      Boolean isExtractedFromFileName = false;
      if (column.containsField("isExtractedFromFilename")) {
        isExtractedFromFileName = (Boolean) column.get("isExtractedFromFilename");
      }

      //parse only those columns which are not audit or extracted from file names
      Boolean auditColumnOrExtractedFromFileName = isAuditColumn || isExtractedFromFileName;

      if (!auditColumnOrExtractedFromFileName) {
        StartPositionAndWidth positionAndWidth = new StartPositionAndWidth();
        if (column.containsField("start_position")) {
          positionAndWidth.setStartPosition((Integer) column.get("start_position"));
        }

        if (column.containsField("fieldWidth")) {
          positionAndWidth.setWidth((Integer) column.get("fieldWidth"));
        }
        positionAndWidth.setName((String) column.get("name"));
        list.add(positionAndWidth);
      }
    }

    return list;
  }


  /**
   * Turns each span into the half-open range [start, start + width), sorts the ranges by start
   * then end, and flags an overlap when a range starts before the previous range ends. Checking
   * neighbours is enough: if a range overlaps any later one, the next range in sorted order starts
   * no later, so it overlaps too. For example, [0,5) and [3,5) overlap since 3 < 5, but [0,5) and
   * [5,8) do not. An empty or single-span list returns false.
   */
  public static boolean isOverLapFixedWidthDefined(List<StartPositionAndWidth> startPositionAndWidthList) {
    boolean isOverlapped = false;
    List<Pair<Integer, Integer>> startWidthList = new ArrayList<>();

    for (StartPositionAndWidth startPositionAndWidth : startPositionAndWidthList) {
      Integer st = startPositionAndWidth.getStartPosition();
      Integer ed = startPositionAndWidth.getStartPosition() + startPositionAndWidth.getWidth();
      Pair<Integer, Integer> startEndPair = Pair.of(st, ed);
      startWidthList.add(startEndPair);
    }

    Collections.sort(startWidthList, new PairComparator());
    Pair<Integer, Integer> currentStartEndPair;
    Pair<Integer, Integer> previousStartEndPair;

    for (int i = 1; i < startWidthList.size(); i++) {
      currentStartEndPair = startWidthList.get(i);
      previousStartEndPair = startWidthList.get(i - 1);

      int currentStart = currentStartEndPair.getKey();
      int previousStart = previousStartEndPair.getKey();
      int previousEnd = previousStartEndPair.getValue();

      if (currentStart >= previousStart && currentStart < previousEnd) {
        isOverlapped = true;
      }
    }

    return isOverlapped;
  }


  /**
   * Orders pairs by key, then by value when keys are equal; for example (1,4) comes before (1,6),
   * which comes before (2,3). It returns 0 only when both key and value match.
   */
  public static class PairComparator implements Comparator<Pair<Integer, Integer>> {

    @Override
    public int compare(Pair<Integer, Integer> o1, Pair<Integer, Integer> o2) {
      if (o1.getKey() < o2.getKey()) {
        return -1;
      } else if (o1.getKey().equals(o2.getKey())) {
        if (o1.getValue() < o2.getValue()) {
          return -1;
        } else if (o1.getValue().equals(o2.getValue())) {
          return 0;
        } else {
          return 1;
        }
      }
      return 1;
    }
  }

  /**
   * Spans start at 0 through 4 with widths 5 through 9. The first two are [0,5) and [1,7), and
   * since 1 < 5 they overlap, so it prints true.
   */
  public static void main(String[] args) {
    final List<StartPositionAndWidth> startPositionAndWidthList = new ArrayList<>();

    for (int i = 0; i < 5; i++) {
      StartPositionAndWidth positionAndWidth = new StartPositionAndWidth(i, 5 + i, "a" + Integer.toString(i));
      startPositionAndWidthList.add(positionAndWidth);
    }

    boolean val = isOverLapFixedWidthDefined(startPositionAndWidthList);
    System.out.println(val);
  }


}
