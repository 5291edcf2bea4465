package org.apache.curator.framework.api;

/**
 * <p>Builder for exists checks.
 * If you don't need to set any options, you can call {@link ExistsBuilderMain#forPath(String)}
 * directly without calling any other methods.</p>
 *
 */
public interface ExistsBuilder extends ExistsBuilderMain
{
	/**
	 * Have the create operation use creatingParentsIfNeeded()
	 *
	 * @return this
	 */
	ExistsBuilderMain  creatingParentsIfNeeded();

	/**
	 * Have the create operation use creatingParentContainersIfNeeded()
	 *
	 * @return this
	 */
	ExistsBuilderMain  creatingParentContainersIfNeeded();
}
