package milerix.tools.mrcommons;

/**
 *         Note : If you make any changes to the enum, make sure the order of
 *         the enum
 *         elements do not get wrongly interpreted by code in the app-service
 */
public enum FileCrawlCompressionCodec {
	/**
	 * Add new codecs after NONE so existing positions stay unchanged.
	 */
	ZIP, 
	GZIP, 
	TAR, 
	TARGZ, 
	NONE
}
