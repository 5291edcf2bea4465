/*
 * Infers a type for each column of a flat file by reading a leading row for column names, skipping
 * the rest of the header rows, then merging cell types over a bounded number of data rows. Cell
 * types come from TypeIdentifier and are merged per column position with
 * Datatype.getCommonDatatype. Rows whose cell count differs from the name row are counted and can
 * abort detection when a header is present. detectTypes consumes both the parser and the
 * numberOfRows budget, so a second call continues from where the first stopped.
 */
package milerix.tools.filecrawler.generic.typedetection.csv;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.filecrawler.Utils;
import milerix.tools.filecrawler.generic.parser.csv.AbstractFlatFileParser;
import milerix.tools.filecrawler.generic.parser.csv.FlatFileParserFactory;
import milerix.tools.filecrawler.generic.parser.csv.FlatfileConstants;
import milerix.tools.filecrawler.generic.parser.csv.IWFixedWidthParser;
import milerix.tools.filecrawler.generic.parser.csv.SkipLastNLinesCSVParserWrapper;
import milerix.tools.filecrawler.generic.parser.csv.StartPositionAndWidth;
import milerix.tools.filecrawler.generic.typedetection.Datatype;
import milerix.tools.filecrawler.generic.typedetection.TypeIdentifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Logger;

public class TypeDetector {
	
	SkipLastNLinesCSVParserWrapper parserWrapper;
	int numberOfRows;
	int headerRows;
	int footerRows;
	long errorThreshold;
	boolean hasHeader;
	
	public static final Logger LOGGER = Logger.getLogger(TypeDetector.class);
	

	List<String> colnames;
	
	/**
	 * footerRows goes to the wrapper and is also added to the row budget, e.g. numberOfRows 100
	 * with footerRows 2 gives 102; any positive headerRows sets hasHeader.
	 */
	public TypeDetector(AbstractFlatFileParser parser , int headerRows , int footerRows, int numberOfRows, long errorThreshold) {
		this.parserWrapper =  new SkipLastNLinesCSVParserWrapper(parser, footerRows);
		this.numberOfRows = numberOfRows + footerRows;
		this.headerRows = headerRows;
		this.footerRows = footerRows;
		this.errorThreshold = errorThreshold;
		this.hasHeader = headerRows>0;
	}
	
	public TypeDetector(String parserName,InputStream in  , int headerRows , int footerRows, int numberOfRows, long errorThreshold) {
		this(FlatFileParserFactory.getParser(parserName, in, new Configuration()), headerRows, footerRows, numberOfRows, errorThreshold);
	}
	
	public void setMinRows(int minRows) {
		// Only raises the budget: 50 with minRows 200 becomes 200, while 300 stays 300.
		numberOfRows = (numberOfRows < minRows)? minRows : numberOfRows;
	}
	
	public Map<String, Datatype> detectTypes(){
		
		HashMap<Integer, Datatype> positionToTypeMap = new HashMap<Integer, Datatype>();
		// initialize must run first, since it consumes the first row to fix colSize and skipRows
		// then drops only headerRows - 1 more rows.
		initialize();
		skipRows();
		int colSize = colnames.size();
		// numRows keeps the starting budget for the half-of-rows check, because numberOfRows is
		// counted down in the loop.
		int errorLines = 0, numRows = numberOfRows;
		
		try {
			while(parserWrapper.hasNext() && (numberOfRows > 0)) {
				
				numberOfRows--;
				
				int i = 0;
				String col = null;
				Iterator<String> cols = parserWrapper.next();  
				
				while(cols.hasNext()) {
					// Cells past the last named column are read but not typed, so every key in
					// positionToTypeMap stays below colSize.
					if ((colSize > i) && (0 <= i)) {
						
						try {
							col = cols.next();  
							positionToTypeMap.put(i,  Datatype.getCommonDatatype(TypeIdentifier.getType(col), positionToTypeMap.get(i)));
						} catch (Throwable e) {
							// A cell whose type detection throws sets its column to text at that
							// point; later cells still merge with it.
							positionToTypeMap.put(i,  Datatype.getText());
						}
					} else {
						cols.next();
					}
	
					i++;
				}
				
				// A row counts as an error line whenever its cell count differs from the name row,
				// e.g. 5 cells against 4 names.
				if (i > colSize || i < colSize) {
					errorLines++;
				}
			}
		}
		
		catch( Throwable e){
		   // on a parse failure, fall back to text for the columns detected so far
			for (int i  = 0; (positionToTypeMap.containsKey(i) &&(i < colSize)); i++){
				// Only the leading run of positions 0, 1, 2 and so on already present is reset;
				// the walk stops at the first gap.
				positionToTypeMap.put(i,  Datatype.getText());
			}
		}


		
		int k = 1;

		Map<String, Datatype> nameToTypeMap = new LinkedHashMap<String, Datatype>();
		
		// Gives every named column varchar when no data row was typed.
		check(positionToTypeMap);
		
		// Checked only with a header: for numRows 100 and errorThreshold 10, 11 error lines throw,
		// and with threshold 80, 51 error lines still throw because of the half-of-rows limit.
		if (hasHeader && (errorLines > errorThreshold || errorLines > (numRows/2))) {
			throw new IWException("mismatch between the number of columns " + 
			"in the header and data in more than threshold/half of the rows" + String.valueOf(errorLines) + String.valueOf(errorThreshold));
		}
		
		for (Entry<Integer, Datatype> entry : positionToTypeMap.entrySet()) {
			if (hasHeader) {
				// k counts entries rather than reading keys, so names follow the map's iteration
				// order; without a header they become col1, col2 and so on.
				nameToTypeMap.put(colnames.get(k - 1 ), entry.getValue());
			} else {
				nameToTypeMap.put("col" + k , entry.getValue());
			}
			k++;
		}

		return nameToTypeMap;
	}
	
	private void  check(HashMap<Integer, Datatype> positionToTypeMap ) {
		if (positionToTypeMap.isEmpty()) {
			// Reached only when no rows were typed; with no names either, there is nothing to
			// describe.
			if(CollectionUtils.isEmpty(colnames))
			   throw new IWException("empty csv file");
			
			for ( int i=0; i < colnames.size(); i++)
				positionToTypeMap.put(i,  Datatype.getVarchar());
		}
	}
	
	private void skipRows() {
		// initialize already took one header row, so headerRows 3 skips 2 more and headerRows 0 or
		// 1 skips none.
		int skipRows = headerRows - 1;
		
		while ( skipRows > 0 && parserWrapper.hasNext()) {
			skipRows--;
			parserWrapper.next();
		}
	}
	
	private void initialize() {
		colnames = new ArrayList<String>();
		if (parserWrapper.hasNext()) {
			Iterator<String> colnamesItr = parserWrapper.next();
			while (colnamesItr.hasNext()) {
				String columnname =  colnamesItr.next();
				columnname = Utils.removeUTF8BOM(columnname);
				// A repeated name gets a random UUID appended, so a second "id" becomes "id" plus
				// a UUID and the LinkedHashMap in detectTypes keeps every column.
				if (!colnames.contains(columnname)) {
					colnames.add(columnname);
				} else {
					String uuid = UUID.randomUUID().toString();
					columnname = columnname + uuid;
					colnames.add(columnname);
				}
			}
		} else {
			// Thrown when the wrapper yields no row at all.
			throw new IWException("empty csv file");
		}
	}
	

	/**
	 * Demo entry point that types a local fixed-width file with one header row, no footer, three
	 * data rows and an error threshold of 1, then discards the result.
	 */
	public static void main(String[] args) throws IOException {
		
		List<StartPositionAndWidth> startPositionAndWidthList = new ArrayList<StartPositionAndWidth>();
		StartPositionAndWidth startPositionAndWidth = new StartPositionAndWidth(0, 15,"id");
		startPositionAndWidthList.add(startPositionAndWidth);
		startPositionAndWidth = new StartPositionAndWidth(15, 2,"id_1");
		startPositionAndWidthList.add(startPositionAndWidth);
		startPositionAndWidth = new StartPositionAndWidth(15, 1,"i");
		startPositionAndWidthList.add(startPositionAndWidth);
		File file = new File("/home/example/data/fw2.txt");
		FileInputStream inputStream = new FileInputStream(file);

		AbstractFlatFileParser parser = new IWFixedWidthParser(inputStream, FlatfileConstants.DEFAULT_INPUT_FILE_ENCODING, FlatfileConstants.DEFAULT_RECORD_SEPARATOR,
				FlatfileConstants.DEFAULT_BUFFER_SIZE, FlatfileConstants.DEFAULT_MAXIMUM_RECORD_SIZE,  ' ', startPositionAndWidthList,
				'/' ,true,true);
				
			TypeDetector td = new TypeDetector(parser,1,0,3,1) ;
			td.detectTypes() ;
	
	}	
	
}
