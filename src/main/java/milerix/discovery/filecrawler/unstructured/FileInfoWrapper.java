package milerix.discovery.filecrawler.unstructured;

import com.mongodb.DBObject;

import java.io.File;
import java.util.Date;

/**
 * Mutable holder tying a local file to its catalog document, status flag, paths relative to source
 * and table, and copy date. Nothing is validated, so any field may be null.
 */
public class FileInfoWrapper {
	private File file;
	private String statusFlag;
	private DBObject catalogCollectionObject;
	private String relativePathFromSource;
	private String relativeDirectoryFromTable;
	private Date copyDate;

	/**
	 * @return the copyDate
	 */
	public Date getCopyDate() {
		return copyDate;
	}

	/**
	 * @param copyDate the copyDate to set
	 */
	public void setCopyDate(Date copyDate) {
		this.copyDate = copyDate;
	}

	/**
	 * The fifth argument is stored as relativeDirectoryFromTable, the same field
	 * setRelativePathFromTable writes.
	 */
	public FileInfoWrapper(File file, String statusFlag,
			DBObject catalogCollectionObject, String relativePathFromSource, String relativePathFromTable,
			Date copyDate) {
		this.file = file;
		this.statusFlag = statusFlag;
		this.catalogCollectionObject = catalogCollectionObject;
		this.relativePathFromSource = relativePathFromSource;
		this.relativeDirectoryFromTable = relativePathFromTable;
		this.copyDate = copyDate;
	}

	/**
	 * @return the relativePathFromSource
	 */
	public String getRelativePathFromSource() {
		return relativePathFromSource;
	}

	/**
	 * @param relativePath
	 *            the relativePathFromSource to set
	 */
	public void setRelativePathFromSource(String relativePath) {
		this.relativePathFromSource = relativePath;
	}

	/**
	 * @return the file
	 */
	public File getFile() {
		return file;
	}

	/**
	 * @param file
	 *            the file to set
	 */
	public void setFile(File file) {
		this.file = file;
	}

	/**
	 * @return the statusFlag
	 */
	public String getStatusFlag() {
		return statusFlag;
	}

	/**
	 * @param statusFlag
	 *            the statusFlag to set
	 */
	public void setStatusFlag(String statusFlag) {
		this.statusFlag = statusFlag;
	}

	/**
	 * @return the catalogCollectionObject
	 */
	public DBObject getCatalogCollectionObject() {
		return catalogCollectionObject;
	}

	/**
	 * @param catalogCollectionObject
	 *            the catalogCollectionObject to set
	 */
	public void setCatalogCollectionObject(DBObject catalogCollectionObject) {
		this.catalogCollectionObject = catalogCollectionObject;
	}

	/**
	 * @return the relativeDirectoryFromTable
	 */
	public String getRelativeDirectoryFromTable() {
		return relativeDirectoryFromTable;
	}

	/**
	 * @param relativePathFromTable
	 *            the relativeDirectoryFromTable to set
	 */
	public void setRelativePathFromTable(String relativePathFromTable) {
		this.relativeDirectoryFromTable = relativePathFromTable;
	}

}
