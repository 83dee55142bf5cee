/*
 * Holds a package name and label; instances sort by label, ignoring case.
 */
package app.lock.security;

public class AppInfo implements Comparable<AppInfo> {
String pack,name;

	@Override
	public int compareTo(AppInfo another) {
		String name2 = another.name.toLowerCase();
		String name1 = this.name.toLowerCase();
		return name1.compareToIgnoreCase(name2);
	}
}
