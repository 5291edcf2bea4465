package milerix.Babel.Driver;

/**
 * This interface provides functions to transform the data records.
 */
public interface TransformDriver {

	/**
	 * Loads job state; must run before transform.
	 */
	public void initialize();

	/**
	 * Called only after initialize.
	 */
	public boolean transform();

}
