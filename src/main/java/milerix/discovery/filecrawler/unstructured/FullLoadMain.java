/*
 * Entry point that runs a crawl with full load on, so the job type becomes CRAWL.
 */
package milerix.discovery.filecrawler.unstructured;

import java.io.IOException;

import org.apache.commons.cli.ParseException;

public class FullLoadMain {

	public static void main(String[] args) throws ParseException, IOException{
		CrawlController controller = new CrawlController(true);
		controller.intializeAndCrawl(args);

	}
}
