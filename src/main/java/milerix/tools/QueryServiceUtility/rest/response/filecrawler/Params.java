package milerix.tools.QueryServiceUtility.rest.response.filecrawler;

/**
 * The file crawler services' request parameters: the same named map as the metacrawl Params.
 */
public class Params extends milerix.tools.QueryServiceUtility.query.service.metacrawl.Params {
}
