package com.lanmedex.telnetd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * Prefix completion over a sorted candidate set; candidates must be set before either complete
 * method runs, or it throws a NullPointerException.
 */
public class SimpleCompletor {
    /**
     * The set of matching strings.
     */
    SortedSet<String> candidates;

    /**
     * The delimiter to use when performing completions.
     */
    String delimiter;

    /**
     * Construct a <tt>SimpleCompletor</tt> with no initial strings.
     */
    public SimpleCompletor() {
    }

    /**
     * Construct a <tt>SimpleCompletor</tt> with the specified string.
     */
    public SimpleCompletor(final String candidateString) {
	this(new String[] { candidateString });
    }

    /**
     * Construct a <tt>SimpleCompletor</tt> with the specified strings.
     */
    public SimpleCompletor(final String[] candidateStrings) {
	setCandidateStrings(candidateStrings);
    }

    /**
     * Construct a <tt>SimpleCompletor</tt> by passing the contents of the given
     * reader into the completor.
     */
    public SimpleCompletor(final Reader reader) throws IOException {
	this(getStrings(reader));
    }

    /**
     * Construct a <tt>SimpleCompletor</tt> by passing the contents of the given
     * input stream into the completor.
     */
    public SimpleCompletor(final InputStream in) throws IOException {
	this(getStrings(new InputStreamReader(in)));
    }

    /**
     * Read in all lines of the given reader, separating them into words, and
     * return an array of the words.
     * 
     * @param in
     *            The reader to obtain input from
     * @return The array of words
     */
    private static String[] getStrings(final Reader in) throws IOException {
	BufferedReader reader;

	if (in instanceof BufferedReader) {
	    reader = (BufferedReader) in;
	} else {
	    reader = new BufferedReader(in);
	}

	List<String> words = new LinkedList<String>();
	String line;
	while ((line = reader.readLine()) != null) {
	    StringTokenizer tok = new StringTokenizer(line);
	    while (tok.hasMoreTokens()) {
		words.add(tok.nextToken());
	    }
	}

	return words.toArray(new String[words.size()]);
    }

    /**
     * 根据当前输入筛选出开头匹配的候选词，设置了分隔符时在 cursor 之后的第一个分隔符处截断。
     */
    public int complete(String buffer, final int cursor,
	    final List<String> clist) {
	// buffer could be null
	if (buffer == null) {
	    buffer = "";
	}

	// 找出所有开头匹配的候选词
	SortedSet<String> matches = candidates.tailSet(buffer);
	Iterator<String> i = matches.iterator();
	while (i.hasNext()) {
	    String can = i.next();
	    // 当候选词不能用当前的输入(Buffer)完全匹配的话，就跳出
	    if (!can.startsWith(buffer)) {
		break;
	    }

	    if (delimiter != null) {
		// 取之前候选词中匹配前 cursor 个字符以后不在进行改动的
		int index = can.indexOf(delimiter, cursor);
		if (index != -1) {
		    can = can.substring(0, index + 1);
		}
	    }

	    clist.add(can);
	}

	// A single match gets a trailing space so the next word can be typed straight away.
	if (clist.size() == 1) {
	    clist.set(0, clist.get(0) + ' ');
	}

	// Returns -1 when nothing matched; clist is not cleared here, so earlier entries count too.
	return (clist.size() == 0) ? (-1) : 0;
    }

    /**
     * Returns the number of prefix matches; null or empty input returns 0 and leaves clist
     * untouched.
     */
    public int complete(String buffer, final List<String> clist) {
	if (buffer == null || buffer.isEmpty() || clist == null) {
	    // buffer could be null
	    return 0;
	}

	clist.clear();

	SortedSet<String> matches = candidates.tailSet(buffer);
	Iterator<String> i = matches.iterator();
	while (i.hasNext()) {
	    String can = i.next();
	    if (!can.startsWith(buffer)) {
		break;
	    }

	    clist.add(can);
	}

	return clist.size();
    }

    public void setDelimiter(final String delimiter) {
	this.delimiter = delimiter;
    }

    public String getDelimiter() {
	return this.delimiter;
    }

    public void setCandidates(final SortedSet<String> candidates) {
	this.candidates = candidates;
    }

    /**
     * Callers get a read-only view; changes go through the add and set methods.
     */
    public SortedSet<String> getCandidates() {
	return Collections.unmodifiableSortedSet(this.candidates);
    }

    public void setCandidateStrings(final String[] strings) {
	// A TreeSet drops duplicates and keeps the ordering that complete relies on.
	setCandidates(new TreeSet<String>(Arrays.asList(strings)));
    }

    public void addCandidateString(final String candidateString) {
	if (candidateString == null) {
	    return;
	}

	if (candidates == null) {
	    setCandidateStrings(new String[] { candidateString });
	} else {
	    candidates.add(candidateString);
	}
    }

    public void addCandidateString(final String[] candidateString) {
	if (candidateString == null) {
	    return;
	}

	if (candidates == null) {
	    setCandidateStrings(candidateString);
	} else {
	    for (int i = 0; i < candidateString.length; i++) {
		candidates.add(candidateString[i]);
	    }
	}
    }
}
