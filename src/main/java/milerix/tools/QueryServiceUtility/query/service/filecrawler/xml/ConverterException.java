package milerix.tools.QueryServiceUtility.query.service.filecrawler.xml;

public class ConverterException extends Exception
{
    /**
     * Creates a new <code>ConverterException</code>.
     * 
     * @param message The exception message.
     */
    public ConverterException( String message )
    {
        super( message );
    }
}
