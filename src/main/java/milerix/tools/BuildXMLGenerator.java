package milerix.tools;

import milerix.tools.utils.IWPathUtil;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Writes the ant build file that compiles generated transform evaluators into an evaluator jar.
 */
public class BuildXMLGenerator {

	/**
	 * Writes io/milerix/Babel/build.xml in the transform temp folder of id. Target dist compiles ${src} into
	 * build (where stageDir/bin/transform.jar was extracted) and packs build as Evaluator-&lt;id&gt;.jar in that
	 * folder, with executorClass (if any) as Main-Class and this process's classpath as Class-Path; clean
	 * removes build.
	 */
	public void buildTransformXML(String path, String id, String executorClass) {
		String folder = IWPathUtil.getTransformDataModelTempFolder(id);
		String classPath = System.getProperty("java.class.path") + File.pathSeparator + path + "/bin/transform.jar";
		StringBuilder manifestClassPath = new StringBuilder();
		for (String entry : classPath.split(File.pathSeparator)) {
			if (!entry.isEmpty())
				manifestClassPath.append(new File(entry).toURI()).append(' ');
		}
		String xml = "<project name=\"Evaluator-" + id + "\" default=\"dist\" basedir=\".\">\n"
				+ "\t<target name=\"compile\">\n"
				+ "\t\t<mkdir dir=\"build\"/>\n"
				+ "\t\t<javac srcdir=\"${src}\" destdir=\"build\" classpath=\"" + StringEscapeUtils.escapeXml(classPath)
				+ "\" includeantruntime=\"false\" encoding=\"UTF-8\" nowarn=\"true\"/>\n"
				+ "\t</target>\n"
				+ "\t<target name=\"dist\" depends=\"compile\">\n"
				+ "\t\t<jar destfile=\"" + StringEscapeUtils.escapeXml(folder + "Evaluator-" + id + ".jar") + "\" basedir=\"build\">\n"
				+ "\t\t\t<manifest>\n"
				+ (executorClass == null ? "" : "\t\t\t\t<attribute name=\"Main-Class\" value=\"" + executorClass + "\"/>\n")
				+ "\t\t\t\t<attribute name=\"Class-Path\" value=\"" + StringEscapeUtils.escapeXml(manifestClassPath.toString().trim()) + "\"/>\n"
				+ "\t\t\t</manifest>\n"
				+ "\t\t</jar>\n"
				+ "\t</target>\n"
				+ "\t<target name=\"clean\">\n"
				+ "\t\t<delete dir=\"build\"/>\n"
				+ "\t</target>\n"
				+ "</project>\n";
		try {
			Path buildFile = Paths.get(folder, "io/milerix/Babel/build.xml");
			Files.createDirectories(buildFile.getParent());
			Files.write(buildFile, xml.getBytes("UTF-8"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
