package net.sf.JRecord;

import java.io.IOException;
import java.io.InputStream;

import net.sf.JRecord.Details.LayoutDetail;
import net.sf.JRecord.External.ExternalRecord;
import net.sf.JRecord.IO.AbstractLineReader;
import net.sf.JRecord.def.IO.builders.ICobolIOBuilder;

/*
 * Stands in for JRecord's net.sf.JRecord.JRecordInterface1 (not on Maven Central): the entry point
 * that builds a copybook-driven reader. Field names never carry the copybook name, and binary
 * fields are read big-endian whatever the dialect.
 */
public class JRecordInterface1 {

	public static final Cobol COBOL = new Cobol();

	public static class Cobol {
		public ICobolIOBuilder newIOBuilder(InputStream copybook, String copybookName) {
			return new Builder(copybook);
		}
	}

	private static class Builder implements ICobolIOBuilder {
		private final InputStream copybook;
		private String font = "";
		private int fileOrganization;

		Builder(InputStream copybook) {
			this.copybook = copybook;
		}

		public ICobolIOBuilder setDropCopybookNameFromFields(boolean drop) {
			return this;
		}

		public ICobolIOBuilder setFont(String font) {
			this.font = font;
			return this;
		}

		public ICobolIOBuilder setFileOrganization(int fileOrganization) {
			this.fileOrganization = fileOrganization;
			return this;
		}

		public ICobolIOBuilder setDialect(int dialect) {
			return this;
		}

		public AbstractLineReader newReader(InputStream in) throws IOException {
			return new AbstractLineReader(new LayoutDetail(ExternalRecord.fromCopybook(copybook, font)), in, fileOrganization);
		}
	}
}
