// Stand-in for the Jini 1.x starter API (com.sun.jini.start), which Maven Central does not serve in this form.
package com.sun.jini.start;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Builds the class loader that a service starter class is loaded from.
 */
public class ClassLoaderUtil {

	private ClassLoaderUtil() {
	}

	/**
	 * A loader over the classpath entries (path separator separated), delegating to the loader of
	 * this class first, so classes already on the JVM's class path keep their identity. The
	 * codebase (space separated URLs) must parse; classes are annotated with
	 * java.rmi.server.codebase as usual. The last argument is not used.
	 */
	public static URLClassLoader getCodebaseClassLoader(String classpath, String codebase, int unused) throws MalformedURLException {
		StringTokenizer urls = new StringTokenizer(codebase);
		while (urls.hasMoreTokens()) {
			new URL(urls.nextToken());
		}
		List<URL> entries = new ArrayList<URL>();
		StringTokenizer paths = new StringTokenizer(classpath, File.pathSeparator);
		while (paths.hasMoreTokens()) {
			entries.add(new File(paths.nextToken()).toURI().toURL());
		}
		return new URLClassLoader(entries.toArray(new URL[entries.size()]), ClassLoaderUtil.class.getClassLoader());
	}
}
