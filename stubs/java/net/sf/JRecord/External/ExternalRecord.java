/*
 * fromCopybook strips the copybook to its code, splits it into statements at a period followed by
 * space or end, and nests items by level on a stack, where an equal or lower level closes the open
 * ones. layout then walks each 01 item, giving group children running offsets, a REDEFINES child
 * the start of the named sibling and OCCURS copies names like "A (0, 1)", while addField turns
 * each elementary item into a FieldDetail at its 1-based position. For 05 A PIC X(3) then 05 B PIC
 * S9(5) COMP-3, A sits at 1 with length 3 and B at 4 with length 3.
 */
package net.sf.JRecord.External;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.JRecord.Common.FieldDetail;

import org.apache.commons.io.IOUtils;

/*
 * Stands in for JRecord/cb2xml's net.sf.JRecord.External.ExternalRecord (not on Maven Central): a
 * record layout read from a COBOL copybook. Reads the subset the project uses: level numbers,
 * groups, FILLER, PIC X/A/9/S9/V/P and numeric-edited pictures, USAGE DISPLAY/COMP/BINARY/COMP-3/
 * COMP-1/COMP-2, SIGN LEADING/TRAILING SEPARATE, OCCURS (fixed, or the maximum of TO) and REDEFINES.
 * Level 66 and 88 items are skipped; several 01 records all start at position 1.
 */
public class ExternalRecord {

	private final String fontName;
	private final Map<String, FieldDetail> fields = new LinkedHashMap<String, FieldDetail>();
	private int recordLength;

	private static class Item {
		int level;
		String name;
		String pic;
		String usage = "DISPLAY";
		int occurs = 1;
		String redefines;
		boolean signSeparate;
		boolean signLeading;
		List<Item> children = new ArrayList<Item>();
	}

	private ExternalRecord(String fontName) {
		this.fontName = fontName;
	}

	public String getFontName() { return fontName; }
	public Map<String, FieldDetail> getFields() { return fields; }
	public int getRecordLength() { return recordLength; }

	public static ExternalRecord fromCopybook(InputStream in, String font) throws IOException {
		ExternalRecord record = new ExternalRecord(font);
		Item root = new Item();
		root.level = 0;
		List<Item> stack = new ArrayList<Item>();
		stack.add(root);
		for (String statement : toCode(IOUtils.toString(in, StandardCharsets.ISO_8859_1)).split("\\.(\\s|$)")) {
			String[] tokens = statement.trim().split("\\s+");
			if (!tokens[0].matches("\\d+")) {
				continue;
			}
			Item item = parseItem(tokens);
			if (item.level == 66 || item.level == 88) {
				continue;
			}
			if (item.level == 77) {
				item.level = 1;
			}
			while (stack.size() > 1 && stack.get(stack.size() - 1).level >= item.level) {
				stack.remove(stack.size() - 1);
			}
			stack.get(stack.size() - 1).children.add(item);
			stack.add(item);
		}
		for (Item item : root.children) {
			record.recordLength = Math.max(record.recordLength, record.layout(item, 0, "", ""));
		}
		return record;
	}

	/** Drops sequence numbers (columns 1-6), comment lines and text past column 72. */
	private static String toCode(String copybook) {
		StringBuilder code = new StringBuilder();
		for (String line : copybook.split("\r?\n")) {
			if (line.length() > 6 && line.substring(0, 6).matches("\\d{6}| {6}")) {
				char indicator = line.charAt(6);
				if (indicator == '*' || indicator == '/') {
					continue;
				}
				line = line.substring(7, Math.max(7, Math.min(line.length(), 72)));
			} else if (line.trim().startsWith("*")) {
				continue;
			}
			code.append(line).append(' ');
		}
		return code.toString();
	}

	private static Item parseItem(String[] tokens) {
		Item item = new Item();
		item.level = Integer.parseInt(tokens[0]);
		int i = 1;
		if (tokens.length > 1 && !isKeyword(tokens[1])) {
			item.name = tokens[1];
			i = 2;
		}
		for (; i < tokens.length; i++) {
			String token = tokens[i].toUpperCase();
			if (token.equals("PIC") || token.equals("PICTURE")) {
				i = skipIs(tokens, i + 1);
				item.pic = tokens[i].toUpperCase();
			} else if (token.equals("USAGE")) {
				i = skipIs(tokens, i + 1);
				item.usage = tokens[i].toUpperCase();
			} else if (token.startsWith("COMP") || token.equals("BINARY") || token.equals("PACKED-DECIMAL") || token.equals("DISPLAY")) {
				item.usage = token;
			} else if (token.equals("OCCURS")) {
				item.occurs = Integer.parseInt(tokens[++i]);
				if (i + 2 < tokens.length && tokens[i + 1].equalsIgnoreCase("TO")) {
					item.occurs = Integer.parseInt(tokens[i + 2]);
					i += 2;
				}
			} else if (token.equals("REDEFINES")) {
				item.redefines = tokens[++i];
			} else if (token.equals("LEADING")) {
				item.signLeading = true;
			} else if (token.equals("SEPARATE")) {
				item.signSeparate = true;
			} else if (token.equals("VALUE") || token.equals("VALUES")) {
				break;
			}
		}
		return item;
	}

	private static int skipIs(String[] tokens, int i) {
		return tokens[i].equalsIgnoreCase("IS") ? i + 1 : i;
	}

	private static boolean isKeyword(String token) {
		return token.toUpperCase().matches("PIC|PICTURE|USAGE|COMP.*|BINARY|PACKED-DECIMAL|DISPLAY|OCCURS|REDEFINES|VALUE|VALUES|SIGN|SYNC|SYNCHRONIZED");
	}

	/** Lays out an item from offset start (0-based); returns its total size with all occurrences. */
	private int layout(Item item, int start, String suffix, String parentName) {
		int pos = start;
		for (int n = 0; n < item.occurs; n++) {
			String occSuffix = item.occurs == 1 ? suffix : suffix.isEmpty() ? " (" + n + ")" : suffix.substring(0, suffix.length() - 1) + ", " + n + ")";
			if (item.pic == null && !item.usage.matches("COMP(UTATIONAL)?-[12]")) {
				int cur = pos;
				Map<String, Integer> starts = new HashMap<String, Integer>();
				for (Item child : item.children) {
					int childStart = child.redefines == null ? cur : starts.get(child.redefines);
					int size = layout(child, childStart, occSuffix, item.name == null ? parentName : item.name);
					starts.put(child.name, childStart);
					cur = Math.max(cur, childStart + size);
				}
				pos = cur;
			} else {
				pos += addField(item, pos, occSuffix, parentName);
			}
		}
		return pos - start;
	}

	private int addField(Item item, int start, String suffix, String parentName) {
		String pic = item.pic == null ? "" : expand(item.pic);
		boolean numeric = !pic.matches(".*[XA].*");
		boolean edited = numeric && pic.matches(".*([.,Z*+\\-B0/$]|CR|DB).*");
		int digits = pic.replaceAll("[^9]", "").length();
		int vAt = Math.max(pic.indexOf('V'), pic.indexOf('.'));
		int decimal = vAt < 0 ? 0 : pic.substring(vAt + 1).replaceAll("[^9Z*]", "").length();
		boolean signed = pic.startsWith("S");
		int type;
		int len;
		if (!numeric) {
			type = FieldDetail.TYPE_CHAR;
			len = pic.length();
		} else if (item.usage.matches("COMP(UTATIONAL)?-3|PACKED-DECIMAL")) {
			type = FieldDetail.TYPE_PACKED;
			len = digits / 2 + 1;
		} else if (item.usage.matches("COMP(UTATIONAL)?(-[45])?|BINARY")) {
			type = FieldDetail.TYPE_BINARY;
			len = digits <= 4 ? 2 : digits <= 9 ? 4 : 8;
		} else if (item.usage.matches("COMP(UTATIONAL)?-[12]")) {
			type = FieldDetail.TYPE_FLOAT;
			len = item.usage.endsWith("1") ? 4 : 8;
		} else if (edited) {
			type = FieldDetail.TYPE_EDITED;
			len = pic.replaceAll("[SVP]", "").length();
		} else {
			type = FieldDetail.TYPE_ZONED;
			len = digits + (signed && item.signSeparate ? 1 : 0);
		}
		if (item.name != null && !item.name.equalsIgnoreCase("FILLER")) {
			String name = item.name + suffix;
			if (fields.containsKey(name)) {
				name = parentName + "_" + name;
			}
			fields.put(name, new FieldDetail(name, start + 1, len, decimal, type, signed, item.signSeparate, item.signLeading));
		}
		return len;
	}

	/** Expands repeat counts: X(3)9(2) gives XXX99. */
	private static String expand(String pic) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < pic.length(); i++) {
			char c = pic.charAt(i);
			if (c == '(') {
				int close = pic.indexOf(')', i);
				int count = Integer.parseInt(pic.substring(i + 1, close));
				char prev = out.charAt(out.length() - 1);
				for (int k = 1; k < count; k++) {
					out.append(prev);
				}
				i = close;
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}
}
