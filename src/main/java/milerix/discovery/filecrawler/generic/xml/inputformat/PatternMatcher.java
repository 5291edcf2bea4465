/*
 * Pairs a byte pattern with a count of how many of its leading bytes have matched so far, so a
 * caller can step several patterns through input one byte at a time; callers reset, advance and
 * read the count themselves.
 */
package milerix.discovery.filecrawler.generic.xml.inputformat;

import java.util.Arrays;

public class PatternMatcher {
	
	private int counter;
	private byte[] matchString;
	
	@Override
	public String toString() {
		return "PatternMatcher [counter=" + counter + ", matchString=" + Arrays.toString(matchString) + "]";
	}
	public int getCounter() {
		return counter;
	}
	public void incrementCounter(){
		counter = counter +1;
	}
	public byte[] getMatchString() {
		return matchString;
	}
	public void setCounter(int counter) {
		this.counter = counter;
	}
	public void setMatchString(byte[] matchString) {
		this.matchString = matchString;
	}
	public PatternMatcher(int counter, byte[] matchString) {
		super();
		this.counter = counter;
		this.matchString = matchString;
	}
	
}
