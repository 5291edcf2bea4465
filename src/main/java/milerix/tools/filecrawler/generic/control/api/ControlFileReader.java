/*
 * Base class for parsers that turn a control file stream into ControlFileVariable entries. It also
 * holds shared helpers that map a data file path to its control file path, using a match regex and
 * a replacement text taken from the table configuration.
 */
package milerix.tools.filecrawler.generic.control.api;

import com.mongodb.DBObject;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.filecrawler.generic.CrawlHelper;

import java.io.InputStream;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class ControlFileReader {
	
	public abstract List<ControlFileVariable> read(InputStream controlFileStream,DBObject tableObj);
	
	public String getControlFilePath(DBObject tableObjFromJob,String filePath){
		DBObject conf = CrawlHelper.getTableConf(tableObjFromJob);
		String patternRegex = (String)CrawlHelper.getNonNull(conf,"control_file_regular_expression_text");
		String replaceRegex = (String)CrawlHelper.getNonNull(conf,"control_file_replacement_text");
		if(StringUtils.isEmpty(patternRegex) || StringUtils.isEmpty(replaceRegex))
			throw new IWException("sepcify the pattern and replace regex for control file validation");
		// A path that does not match the pattern gives null. A path that matches is rewritten by
		// extractFromRegex using the replacement text, and an empty result throws.
		if(filePath.matches(patternRegex)){
			String extracted = CrawlHelper.extractFromRegex(filePath, patternRegex, replaceRegex);
			if (StringUtils.isEmpty(extracted))
				throw new IWException("Please check the pattern and extractor. The generated control file path is empty for data file " + filePath);
			return extracted;
		}
		return null;
	}

	public boolean isControlFilePath(DBObject tableObjFromJob,String filePath) {
		DBObject conf = CrawlHelper.getTableConf(tableObjFromJob);
		String patternRegex = (String)CrawlHelper.getNonNull(conf,"control_file_regular_expression_text");
		// Returns true only when the path does not match the pattern.
		return filePath.matches(patternRegex) ? false : true;
	}
}
