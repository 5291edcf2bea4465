package net.sf.JRecord.def.IO.builders;

import java.io.IOException;
import java.io.InputStream;

import net.sf.JRecord.IO.AbstractLineReader;

/*
 * Stands in for JRecord's net.sf.JRecord.def.IO.builders.ICobolIOBuilder (not on Maven Central):
 * collects the settings for reading a file described by a copybook.
 */
public interface ICobolIOBuilder {

	ICobolIOBuilder setDropCopybookNameFromFields(boolean drop);

	ICobolIOBuilder setFont(String font);

	ICobolIOBuilder setFileOrganization(int fileOrganization);

	ICobolIOBuilder setDialect(int dialect);

	AbstractLineReader newReader(InputStream in) throws IOException;
}
