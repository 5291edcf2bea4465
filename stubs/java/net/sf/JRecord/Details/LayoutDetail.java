package net.sf.JRecord.Details;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.JRecord.Common.FieldDetail;
import net.sf.JRecord.Common.IFieldDetail;
import net.sf.JRecord.External.ExternalRecord;

/*
 * Stands in for JRecord's net.sf.JRecord.Details.LayoutDetail (not on Maven Central): a record
 * layout ready for reading, with its fields by name and the font (charset) of the data. An empty
 * font means single-byte ISO-8859-1 text.
 */
public class LayoutDetail {

	private final ExternalRecord record;
	private final Charset charset;

	public LayoutDetail(ExternalRecord record) {
		this.record = record;
		String font = record.getFontName();
		this.charset = font == null || font.trim().isEmpty() ? StandardCharsets.ISO_8859_1 : Charset.forName(font.trim());
	}

	public Map<String, IFieldDetail> getFieldNameMap() {
		return new LinkedHashMap<String, IFieldDetail>(record.getFields());
	}

	public String getFontName() {
		return record.getFontName();
	}

	FieldDetail getField(String name) {
		return record.getFields().get(name);
	}

	Charset getCharset() {
		return charset;
	}

	public int getMaximumRecordLength() {
		return record.getRecordLength();
	}
}
