package milerix.tools.filecrawler.generic.typedetection;

/**
 * One step of a path through a schema tree: the node key, whether the user selected it, and the
 * node's type once resolved.
 */
public class PathElement {

	private final long key;
	private final boolean selected;
	private Datatype datatype;

	public PathElement(long key, boolean selected) {
		this(key, selected, null);
	}

	public PathElement(long key, boolean selected, Datatype datatype) {
		this.key = key;
		this.selected = selected;
		this.datatype = datatype;
	}

	public long getKey() {
		return key;
	}

	public boolean isSelected() {
		return selected;
	}

	public Datatype getDatatype() {
		return datatype;
	}

	public void setDatatype(Datatype datatype) {
		this.datatype = datatype;
	}
}
