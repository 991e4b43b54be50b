// Stand-in for the server library's list of supported algorithms, one preferred.
package com.sshtools.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AlgorithmList {
	private final List<String> names;
	private String preferred;

	public AlgorithmList(String commaList) {
		names = new ArrayList<String>(Arrays.asList(commaList.split(",")));
		preferred = names.get(0);
	}

	/** The comma list with the given name first where it is in the list. */
	public String list(String preferred) {
		List<String> ordered = new ArrayList<String>(names);
		if (ordered.remove(preferred)) {
			ordered.add(0, preferred);
		}
		return String.join(",", ordered);
	}

	public void removeAllBut(String commaList) {
		names.retainAll(Arrays.asList(commaList.split(",")));
	}

	public void setPreferred(String name) {
		if (!names.contains(name)) {
			throw new IllegalArgumentException(name + " is not supported");
		}
		preferred = name;
	}

	@Override
	public String toString() {
		return list(preferred);
	}
}
