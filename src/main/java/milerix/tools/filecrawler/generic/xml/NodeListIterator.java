/*
 * Adapts a DOM NodeList to java.util.Iterator by stepping an index from zero to getLength() minus
 * one; remove is rejected.
 */
package milerix.tools.filecrawler.generic.xml;

import java.util.Iterator;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NodeListIterator implements Iterator<Node> {
		int cursor = 0;
		NodeList nodeList;
		public NodeListIterator(NodeList list) {
			this.nodeList = list;
		}
		
		@Override
		public boolean hasNext() {
			return cursor < nodeList.getLength();
		}

		@Override
		public Node next() {
			// Past the end, item returns null, as DOM specifies for an out-of-range index, rather
			// than throwing NoSuchElementException.
			return nodeList.item(cursor++);
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("remove");
		}
		
}
