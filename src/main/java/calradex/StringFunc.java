/*
 * Joins path pieces with one separator between them and trims trailing separators, working on the
 * strings alone without touching the file system.
 */
package calradex;

import java.io.File;

public class StringFunc {

	public static String pathCombine(String a, String b) {
		if (a == null || a.length() == 0)
			return b;
		if (b == null || b.length() == 0)
			return a;

		// All leading slashes of b are dropped, so pathCombine("a", "//b") gives "a" +
		// File.separator + "b" rather than a doubled separator.
		while (b.startsWith("/") || b.startsWith("\\")) {
			b = b.substring(1);
		}

		// A trailing slash or backslash on a is kept as the separator, so "a/" and "b" give "a/b"
		// on every platform.
		if (a.endsWith("/") || a.endsWith("\\"))
			return a + b;

		return a + File.separator + b;
	}

	public static String pathCombine(String a, String b, String c) {
		return pathCombine(pathCombine(a, b), c);
	}

	// a root like "/" or "C:\" keeps its slash
	public static String removeTrailingSlashes(String s) {
		// For example "/data//" becomes "/data".
		while (s.length() > 1 && (s.endsWith("/") || s.endsWith("\\")) && !s.endsWith(":\\")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}
}
