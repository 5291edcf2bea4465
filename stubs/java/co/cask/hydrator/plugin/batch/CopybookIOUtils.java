package co.cask.hydrator.plugin.batch;

import java.io.IOException;
import java.io.InputStream;

import net.sf.JRecord.Details.LayoutDetail;
import net.sf.JRecord.External.ExternalRecord;

/*
 * Stands in for CDAP hydrator-plugins' co.cask.hydrator.plugin.batch.CopybookIOUtils (not on Maven
 * Central): reads a copybook into a record layout through the JRecord stand-in.
 */
public class CopybookIOUtils {

	public static ExternalRecord getExternalRecord(InputStream copybook, String font) throws IOException {
		return ExternalRecord.fromCopybook(copybook, font);
	}

	public static LayoutDetail getLayoutDetail(ExternalRecord record) {
		return new LayoutDetail(record);
	}
}
