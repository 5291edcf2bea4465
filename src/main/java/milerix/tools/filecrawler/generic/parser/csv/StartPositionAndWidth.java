package milerix.tools.filecrawler.generic.parser.csv;

/**
 * One fixed-width field: its start position in the record, its width and its column name.
 */
public class StartPositionAndWidth {

	private int startPosition;
	private int width;
	private String name;

	public StartPositionAndWidth() {
	}

	public StartPositionAndWidth(int startPosition, int width, String name) {
		this.startPosition = startPosition;
		this.width = width;
		this.name = name;
	}

	public int getStartPosition() {
		return startPosition;
	}

	public void setStartPosition(int startPosition) {
		this.startPosition = startPosition;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
