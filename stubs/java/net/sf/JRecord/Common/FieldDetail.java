/*
 * AbstractLine hands decode a record's bytes and the layout's charset; decode cuts len bytes from
 * the 1-based pos and picks a decoder by type, the numeric ones scaling a BigInteger by decimal,
 * so packed 0x12 0x3D with two decimals gives -1.23. In JRecord separate type handlers do the
 * decoding; here the field does it itself.
 */
package net.sf.JRecord.Common;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

/*
 * Stands in for JRecord's field detail (JRecord is not on Maven Central): an elementary copybook
 * item with its place in the record, and the decoding of its bytes (PIC X, zoned 9/S9/V, COMP-3,
 * COMP binary, COMP-1/COMP-2, numeric-edited).
 */
public class FieldDetail implements IFieldDetail {

	public static final int TYPE_CHAR = 0;
	public static final int TYPE_ZONED = 1;
	public static final int TYPE_PACKED = 2;
	public static final int TYPE_BINARY = 3;
	public static final int TYPE_FLOAT = 4;
	public static final int TYPE_EDITED = 5;

	private final String name;
	private final int pos;
	private final int len;
	private final int decimal;
	private final int type;
	private final boolean signed;
	private final boolean signSeparate;
	private final boolean signLeading;

	public FieldDetail(String name, int pos, int len, int decimal, int type, boolean signed, boolean signSeparate, boolean signLeading) {
		this.name = name;
		this.pos = pos;
		this.len = len;
		this.decimal = decimal;
		this.type = type;
		this.signed = signed;
		this.signSeparate = signSeparate;
		this.signLeading = signLeading;
	}

	public String getName() { return name; }
	public int getPos() { return pos; }
	public int getLen() { return len; }
	public int getDecimal() { return decimal; }
	public int getType() { return type; }

	/** Decodes this field out of a record; a field past the end of a short record gives "". */
	public String decode(byte[] record, Charset charset) {
		int start = pos - 1;
		if (start >= record.length) {
			return "";
		}
		byte[] bytes = Arrays.copyOfRange(record, start, Math.min(record.length, start + len));
		switch (type) {
		case TYPE_PACKED:
			return unpack(bytes);
		case TYPE_BINARY:
			return scale(signed ? new BigInteger(bytes) : new BigInteger(1, bytes));
		case TYPE_FLOAT:
			return bytes.length == 4 ? String.valueOf(ByteBuffer.wrap(bytes).getFloat()) : String.valueOf(ByteBuffer.wrap(bytes).getDouble());
		case TYPE_ZONED:
			return unzone(new String(bytes, charset).trim());
		default:
			return new String(bytes, charset);
		}
	}

	private String scale(BigInteger unscaled) {
		return new BigDecimal(unscaled, decimal).toPlainString();
	}

	private String unpack(byte[] bytes) {
		StringBuilder digits = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			int high = (bytes[i] >> 4) & 0x0F, low = bytes[i] & 0x0F;
			digits.append(digit(high));
			if (i < bytes.length - 1) {
				digits.append(digit(low));
			} else if (low == 0x0D || low == 0x0B) {
				digits.insert(0, '-');
			}
		}
		return scale(new BigInteger(digits.toString()));
	}

	private static char digit(int nibble) {
		if (nibble > 9) {
			throw new NumberFormatException("Invalid packed decimal digit " + nibble);
		}
		return (char) ('0' + nibble);
	}

	private String unzone(String text) {
		if (text.isEmpty()) {
			return "";
		}
		boolean negative = false;
		if (signSeparate) {
			char sign = signLeading ? text.charAt(0) : text.charAt(text.length() - 1);
			negative = sign == '-';
			text = signLeading ? text.substring(1) : text.substring(0, text.length() - 1);
		} else if (signed) {
			int at = signLeading ? 0 : text.length() - 1;
			char c = text.charAt(at);
			char d = c;
			if (c == '{') {
				d = '0';
			} else if (c == '}') {
				d = '0';
				negative = true;
			} else if (c >= 'A' && c <= 'I') {
				d = (char) ('1' + c - 'A');
			} else if (c >= 'J' && c <= 'R') {
				d = (char) ('1' + c - 'J');
				negative = true;
			} else if (c >= 'p' && c <= 'y') {
				d = (char) ('0' + c - 'p');
				negative = true;
			}
			text = text.substring(0, at) + d + text.substring(at + 1);
		}
		BigInteger value = new BigInteger(text.trim());
		return scale(negative ? value.negate() : value);
	}
}
