/*
 * Entry point that runs a crawl with full load off, so the job type becomes CDC_MERGE.
 */
package milerix.discovery.filecrawler.unstructured;

import java.io.IOException;

import org.apache.commons.cli.ParseException;

public class CDCMain {

	public static void main(String[] args) throws ParseException, IOException{
		CrawlController controller = new CrawlController(false);
		controller.intializeAndCrawl(args);
	}
}
