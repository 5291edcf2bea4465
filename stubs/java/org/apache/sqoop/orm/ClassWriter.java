// Stand-in for Sqoop 1.4.7's org.apache.sqoop.orm.ClassWriter: only the name rule the platform uses, turning a column
// or table name into a Java identifier.
package org.apache.sqoop.orm;

import javax.lang.model.SourceVersion;

public class ClassWriter {
	public static String toJavaIdentifier(String candidate) {
		StringBuilder sb = new StringBuilder();
		for (char c : candidate.toCharArray())
			sb.append(Character.isJavaIdentifierPart(c) ? c : '_');
		String id = sb.toString();
		if (id.isEmpty() || !Character.isJavaIdentifierStart(id.charAt(0)) || SourceVersion.isKeyword(id))
			id = "_" + id;
		return id;
	}
}
