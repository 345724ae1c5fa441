/*
 * Decides whether a path passes a user-supplied include/exclude filter. The constructor parses a
 * semicolon-separated rule string into lowercase include and exclude patterns. validate and
 * validateFolder lowercase the path, reject it if any exclude pattern matches, and accept it if
 * there are no include patterns or one of them matches. Patterns use * for any run of characters,
 * and folder checks are looser so a folder that could still contain matching files is not cut off.
 */
package calradex.backupengine;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Engine for Build In Filter
 *
 *
 */
public class FilterEngine{
		
	/**
	 * Include patterns come from rules starting with +; rules with neither + nor - are ignored.
	 */
	private ArrayList<String> pos = new ArrayList<String>();
	ArrayList<String> neg = new ArrayList<String>();
	
	public FilterEngine(String filter) {
		// A null filter leaves both lists empty, so every path passes.
		if (filter == null) return;
		String[] rules = filter.split(";");
		for (String rawRule : rules) {
			String rule = rawRule.trim();
			if (rule.startsWith("+")) {
				pos.add(rule.substring(1).toLowerCase());
			}
			
			if (rule.startsWith("-")) {
				neg.add(rule.substring(1).toLowerCase());
			}
		}
	}
	
	public boolean validateFolder(String path) {
		path = path.toLowerCase();
		for (String string : neg) {
			if (matchesFilter(path, string)) 
				return false;
		}
		
		if (pos.size() == 0) return true;
		
		for (String string : pos) {
			// Include rules use folder mode here, while the exclude rules above still match
			// strictly.
			if (matchesFilter(path, string, true)) 
				return true;
		}
		
		return false;
	}

	public boolean validate(String path) {
		path = path.toLowerCase();
		for (String string : neg) {
			if (matchesFilter(path, string)) 
				return false;
		}
		
		if (pos.size() == 0) return true;
		
		for (String string : pos) {
			if (matchesFilter(path, string)) 
				return true;
		}
		
		return false;
	}

	
	private boolean matchesFilter(String path, String filter) {
		return matchesFilter(path, filter, false);
	}
	
	private boolean matchesFilter(String path, String filter, boolean isFolder) {
		boolean jokerFirst = filter.startsWith("*");
		boolean jokerLast = filter.endsWith("*");
	
		if (isFolder) {
			// In folder mode a pattern starting with * accepts any folder, since a match could lie
			// deeper.
			if (jokerFirst) return true;		
		}
		
		while(filter.startsWith("*"))
			filter = filter.substring(1);
		while(filter.endsWith("*"))
			filter = filter.substring(0, filter.length() - 1);
		
		// E.g. "a*b" becomes ["a","b"] and each part is found in order after the previous one:
		// "axxb" ends at idx 4, equal to its length, and matches, while "axxbc" fails the end
		// check.
		String[] matches = filter.split("\\*");
				
		int idx = 0;
		for(int i=0; i < matches.length; i++) {
			//without leading *, the first part must match at the start
			if (i == 0 && !jokerFirst) {
				idx = path.indexOf(matches[i], idx);
				if (idx == 0) {					
					if (isFolder && matches.length > 1) { 
						//this is folder, and there are more *
						//thi is fine
						return true;
					}
					
					idx += matches[i].length();
				} else {
					return false;
				} 
			} else {
				//any match
				idx = path.indexOf(matches[i], idx);
				if (idx == -1) 
					return false;
				idx += matches[i].length();
			}
		}
		
		if (!jokerLast) {
			//no * at end, must match full string
			if (idx != path.length()){
				return false;
			}
		}
		
		return true;
	}
}
