/*
 * Describes one table partition taking part in a merge: the folder to read the current data from,
 * its pre-switch, CDC, CDC-inserts, history and error folders, and a distributed-cache path. It
 * also builds a name from the primary-partition path and the numeric secondary partition, plus a
 * decoded form of that name. The constructor chooses the folder to read, parses the secondary
 * partition and derives every path once. Callers then set the mutable flags, the CDC file list and
 * the CDC count. Equality and hashing use only the name, so two instances for the same primary
 * path and secondary number count as one in sets and maps.
 */
package milerix.discovery.incremental;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConstants;
import milerix.tools.mrcommons.IWHelper;
import milerix.tools.utils.IWPathUtil;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.bson.types.ObjectId;

public class MergePartition {
	private Path currentFolder;
	private Path mergePreSwitch;
	private Path cdcFolder;
	private Path historyFolder;
	private Path errorFolder;
	private List<String> primaryPartitionNames;
	/**
	 * Parsed as an int from the directory that contains the current folder passed to the
	 * constructor.
	 */
	private int secondaryPartitionName;
	private boolean requiredInMerge = false;
	/**
	 * Built under the job's temp area, so different job ids get separate cache locations for the
	 * same partition.
	 */
	private Path distributedCachePath;
	private List<Path> cdcFiles;
	private boolean distCacheCreated;
	private String name;
	private long cdcCount;
	private Path cdcInsertsFolder;
	private boolean isPrimaryPartitionNameEncoded;
	private String decodedPrimaryPartitionName;
	private String decodedFullName;
	private Path historyPreSwitchFolder;

	public String getName() {
		return name;
	}

	public boolean isDistCacheCreated() {
		return distCacheCreated;
	}

	public void setDistCacheCreated(boolean distCacheCreated) {
		this.distCacheCreated = distCacheCreated;
	}

	public List<Path> getCdcFiles() {
		return cdcFiles;
	}

	public void setCdcFiles(List<Path> cdcFiles) {
		this.cdcFiles = cdcFiles;
	}

	public Path getDistributedCachePath() {
		return distributedCachePath;
	}

	public boolean isRequiredInMerge() {
		return requiredInMerge;
	}

	public void setRequiredInMerge(boolean requiredInMerge) {
		this.requiredInMerge = requiredInMerge;
	}

	public Path getCurrentFolder() {
		return currentFolder;
	}

	public Path getMergePreSwitch() {
		return mergePreSwitch;
	}

	public Path getCdcFolder() {
		return cdcFolder;
	}

	public Path getHistoryFolder() {
		return historyFolder;
	}

	public Path getHistoryPreSwitchFolder() {
		return historyPreSwitchFolder;
	}
	
	public Path getCdcInsertsFolder() {
		return cdcInsertsFolder;
	}

	public Path getErrorFolder() {
		return errorFolder;
	}
	
	/**
	 * Passes currentFolder as both the current and the pre-switch folder, so the existence check
	 * in the main constructor always ends with currentFolder as the read folder.
	 */
	public MergePartition(Path currentFolder, Path cdcFolder, Path historyFolder,Path historyPreSwitchFolder, List<String> primaryPartitionNames,
			ObjectId tableId, String jobId,boolean isPrimaryPartitionNameEncoded,FileSystem fs,Set<String> pendingCdcJobIds) {
		this(currentFolder,currentFolder, cdcFolder, historyFolder,historyPreSwitchFolder, primaryPartitionNames,tableId,
				jobId,isPrimaryPartitionNameEncoded,fs);
		
	}

	public MergePartition(Path currentFolder,Path mergePreSwitch, Path cdcFolder, Path historyFolder,Path historyPreSwitchFolder,
			List<String> primaryPartitionNames, ObjectId tableId, String jobId,
			boolean isPrimaryPartitionNameEncoded,FileSystem fs) {
		super();
		// If the existence check fails with an IOException, the exception is rethrown unchecked
		// and the object is never built.
		try {
			if(fs.exists(mergePreSwitch)) {
				this.currentFolder = mergePreSwitch; // we are checking for the mergePreSwitch first
			} else {
				this.currentFolder = currentFolder; // otherwise fall back to the current folder
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		this.mergePreSwitch = mergePreSwitch;
		this.cdcFolder = cdcFolder;
		this.historyFolder = historyFolder;
		this.historyPreSwitchFolder=historyPreSwitchFolder;
		errorFolder = new Path(IWPathUtil.getSourceTableBasePath(tableId)
				+ "error");
		this.primaryPartitionNames = primaryPartitionNames;
		try {
			// Uses the constructor argument currentFolder, not the folder chosen above. For
			// example, ".../5/merged" gives 5, while a non-numeric parent such as "abc" fails with
			// an IWException.
			this.secondaryPartitionName = Integer.parseInt(currentFolder
					.getParent().getName());
		} catch (NumberFormatException ex) {
			throw new IWException("current folder " + currentFolder,ex);
		}

		String primaryPartitionPath = "";
		// A null or empty list leaves the primary path empty; otherwise the path gets a trailing
		// "/" so it can be prefixed directly.
		if (!CollectionUtils.isEmpty(primaryPartitionNames)) {
			primaryPartitionPath = IWHelper.getPrimaryPartitionPath(
					primaryPartitionNames
							.toArray(new String[primaryPartitionNames.size()]),
					false) + "/";
		}

		// Example: with job id "j1", primary path "p/" and parent directory "05", this ends in
		// "j1/cache/p/05". The raw directory name is used here, not the parsed number.
		this.distributedCachePath = new Path(IWConstants.IW_PREFIX
				+ IWPathUtil.getSourceTableTempPath(tableId) + Path.SEPARATOR
				+ jobId + Path.SEPARATOR + "cache" + Path.SEPARATOR
				+ primaryPartitionPath + currentFolder.getParent().getName());

		// Example: primary path "p/" and parent directory "05" give "p/5", since the parsed int
		// drops leading zeros; with no primary partitions the name is just "5".
		name = primaryPartitionPath + this.secondaryPartitionName;
		this.cdcInsertsFolder = new Path(cdcFolder.toString() + "/inserts");
		
		this.isPrimaryPartitionNameEncoded = isPrimaryPartitionNameEncoded;
		
		// When names are not encoded, the decoded name is the primary path itself. Otherwise each
		// name is decoded separately and followed by "/", and a null list leaves it empty.
		if (!isPrimaryPartitionNameEncoded) {
			decodedPrimaryPartitionName = primaryPartitionPath;
		} else {
			decodedPrimaryPartitionName = "";
			if (primaryPartitionNames != null) {
				for (String primaryPartitionName : primaryPartitionNames) {
					decodedPrimaryPartitionName = decodedPrimaryPartitionName
							+ IWHelper.decodePrimaryPartition(primaryPartitionName) + "/";
				}
			}
		}

		this.decodedFullName = this.decodedPrimaryPartitionName
				+ this.secondaryPartitionName;

	}
	
	
	/**
	 * Only the read folder changes; the name, the cache path and every other folder keep their
	 * constructor values.
	 */
	public void makePreSwitchAsCurrent() {
		currentFolder = mergePreSwitch;
	}

	public String getDecodedFullName() {
		return decodedFullName;
	}

	@Override
	public String toString() {
		return "MergePartition [name=" + name + ", decodedFullName=" + decodedFullName
				 + "]";
	}

	public void setCdcCount (long cdcCount) {
		this.cdcCount = cdcCount;
	}

	public long getCdcCount () {
		return this.cdcCount;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact classes, so a subclass instance never equals a MergePartition.
		if (getClass() != obj.getClass())
			return false;
		MergePartition other = (MergePartition) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}
}
