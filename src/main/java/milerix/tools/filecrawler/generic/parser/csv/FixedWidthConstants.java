/*
 * Configuration keys and a default padding character for fixed-width parsing.
 * FixedWidthUtil.detectTypes sets the padding, column-layout and row-ends-with-newline keys before
 * it builds a fixed-width parser.
 */
package milerix.tools.filecrawler.generic.parser.csv;

public class FixedWidthConstants {

  public static final String FIXED_WIDTH_PADDING_CHARACTER = "fixedwidth.paddingcharacter";
  /**
   * Its value is the JSON array produced by FixedWidthUtil.serialize.
   */
  public static final String FIXED_WIDTH_COLUMN_START_POS_AND_WIDTH = "fixedwidth.column.startposandwidth";
  public static final char DEFAULT_PADDING_CHARACTER = ' ';

  public static final String COMMENT_START_CHARACTER = "fixedwidth.comment.start";


  public static final String FIXED_WIDTH_SKIP_CHARACTERS_UNTIL_NEW_LINE = "fixedwidth.skipcharsuntilnewline";

  public static final String FIXED_WIDTH_ROW_ENDS_WITH_NEW_LINE = "fixedwidth.rowendwithsnewline";
}
