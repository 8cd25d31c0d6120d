/*
 * Prepares an XML test suite under JENKINS_HOME/testng for a rerun that keeps only the named
 * failed cases, and can later restore it. For a rerun, main renames the suite to "new-" plus its
 * name. updateXml then reads that copy and writes a filtered version back under the original name.
 * A later run whose third argument contains "deleteXmlTrue" deletes the filtered file and renames
 * the "new-" copy back. updateXmlName and deleteXmlName report failures only by printing.
 */
package test;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * 提前判断是否需要触发失败用例重跑:
 * 	1.testCase_failName参数值不为空触发重跑
 * 		1.1 存在deleteXmlTrue，则将修改后的xml恢复原样
 * 		1.2 正常触发重跑，修改new-用例xml文件
 * 
 * */
public class autoFailCase {

	// autoFailCase.java JENKINS_HOME路径 xmlFile testCase_failName
	public static void main(String[] args) {
		String jenkins_home_path, xmlFile, testCase_failName;

		if (args.length > 0) {
			// Any other argument count does nothing. xmlFile must have the form "directory/name",
			// because split("/")[1] throws when it has no slash.
			if (args.length == 3) {
				jenkins_home_path = args[0];
				xmlFile = args[1];
				testCase_failName = args[2];
				System.out.println("jenkins_home_path:" + jenkins_home_path);
				System.out.println("xmlFile:" + xmlFile);
				System.out.println("testCase_failName:" + testCase_failName);
				if (testCase_failName.contains("deleteXmlTrue")) { // 执行deleteXmlTrue 删除修改的xml文件
					String Filepath = jenkins_home_path + "/testng/" + xmlFile.split("/")[0] + "/";
					String xmlName = xmlFile.split("/")[1]; // 获取原xml文件名称
					System.out.println("Filepath:" + Filepath);
					System.out.println("xmlName:" + xmlName);
					String oldName = "new-" + xmlName; // 修改后重命名的xml名称
					File file = new File(Filepath + oldName); // 判断new 开头的文件是否存在
					// Restoring only when the "new-" copy exists keeps a repeated restore from
					// deleting the only remaining file.
					if (file.exists()) {
						System.out.println("new文件存在，删除恢复原样");
						// The delete comes first because renameTo onto an existing name is
						// platform-dependent and may fail.
						deleteXmlName(Filepath, xmlName); // 删除原始的xml文件
						updateXmlName(Filepath, oldName, xmlName); // 将new的文件 修改为原始名称
					}
				} else if (!testCase_failName.contains("${testCase_failName}")) { // 重跑步骤,修改重命名xml文件
					String path = jenkins_home_path + "/testng/" + xmlFile.split("/")[0] + "/";
					String oldXmlName = xmlFile.split("/")[1]; // 获取原xml文件名称
					System.out.println(oldXmlName);
					String newXmlName = "new-" + oldXmlName;
					// The rename must come before updateXml, which reads the "new-" copy and
					// writes to the original name, so the unfiltered suite survives as the backup
					// that the restore branch uses.
					updateXmlName(path, oldXmlName, newXmlName);
					updateXml(path + newXmlName, path + oldXmlName, testCase_failName);
				} else {
					System.out.println(testCase_failName);
				}
			}
		}

	}

	// 修改文件名
	public static void updateXmlName(String path, String oldName, String newName) {
		// The new name is resolved against the parent of path+oldName, so path must end with a
		// separator, as main builds it.
		File f = new File(path + oldName);
		String parent = f.getParent();
		System.out.println(parent);
		// 修改以后的
		File newFile = new File(parent + File.separator + newName);
		if (f.renameTo(newFile)) {
			System.out.println("修改成功!");
		} else {
			System.out.println("修改失败");
		}
	}
	
	//删除xml文件
	public static void deleteXmlName(String path, String oldName) {
		File file = new File(path+oldName);
		// 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
		if (file.exists() && file.isFile()) {
			if (file.delete()) {
				System.out.println("删除单个文件" + oldName + "成功！");
			} else {
				System.out.println("删除单个文件" + oldName + "失败！");
			}
		} else {
			System.out.println("删除单个文件失败：" + oldName + "不存在！");
		}
	}
	
	// 修改xml文件
	protected static void updateXml(String xmlPath, String newXmlPath, String testCase_failName) {
		BufferedReader bis = null;
		OutputStreamWriter bos = null;
		String s = null;
		List<String> list = new ArrayList<String>();
		boolean isContainsStr = false;
		try {
			// 按xml声明的编码读写，未声明时为xml默认的UTF-8
			bis = new BufferedReader(new FileReader(xmlPath, StandardCharsets.ISO_8859_1));
			// Reading the first line as ISO-8859-1 decodes any bytes, so the ASCII declaration can
			// be matched. An empty file yields "null", which fails the match and falls back to
			// UTF-8.
			Matcher encoding = Pattern.compile("<\\?xml[^>]*encoding=[\"']([^\"']+)").matcher(String.valueOf(bis.readLine()));
			String charset = encoding.lookingAt() ? encoding.group(1) : "UTF-8";
			bis.close();
			bis = new BufferedReader(new InputStreamReader(new FileInputStream(xmlPath), charset));
			bos = new OutputStreamWriter(new FileOutputStream(newXmlPath), charset);
			while ((s = bis.readLine()) != null) {
				// With several names, a line is kept if any comma-separated name is a substring of
				// it. For example, "testA,testB" keeps name="testA" and also name="testAB", but
				// drops name="testC".
				if (s.contains("include")) { // 包含include的行按用例名筛选，其余行直接保留
					if (testCase_failName.contains(",")) { // 包含多个，按逗号分割
						String failNames[] = testCase_failName.split(",");
						for (int j = 0; j < failNames.length; j++) {
							if (s.contains(failNames[j])) {
								isContainsStr = true;
								break;
							} else {
								isContainsStr = false;
							}

						}
						if (isContainsStr) {
							list.add(s);
						} else {
							System.out.println("删除掉:" + s); // 将匹配不上的进行删除
						}
					} else { // 单个
						// A single name drops non-matching lines without printing them.
						if (s.contains(testCase_failName)) {
							list.add(s);
						}
					}
				} else {
					list.add(s);
				}
			}
			System.out.println("删除include后的list为:" + list);
			// 记录每个class块的起止行号
			List<Integer> listClass = new ArrayList<Integer>();
			List<Integer> listClassG = new ArrayList<Integer>();
			for (int j = 0; j < list.size(); j++) {
				if (list.get(j).contains("<class ")) {
					listClass.add(j);
				}
				// A self-closing class line counts as both start and end, which gives a one-line
				// block.
				if (list.get(j).contains("</class>") || list.get(j).contains("<class ") && list.get(j).trim().endsWith("/>")) {
					listClassG.add(j);
				}
			}
			System.out.println(listClass);
			System.out.println(listClassG);
			for (int j = listClass.size() - 1; j > -1; j--) {
				List<String> list2 = new ArrayList<String>();
				// Pairs the j-th "<class " line with the j-th end line: "</class>", or the
				// "<class .../>" line itself.
				for (int m = listClass.get(j); m < listClassG.get(j) + 1; m++) {
					list2.add(list.get(m));
				}
				System.out.println(list2); // 当前class块
				System.out.println(list2.toString().contains("include"));
				System.out.println("删除后list大小:" + list.size());
				// Class blocks with no "methods" line are kept even when they have no include
				// lines.
				if (!list2.toString().contains("include") && list2.toString().contains("methods")) { // 首先不是include也不是空的【正常存在methods字段】，直接删除不包含include的class
					int a = listClass.get(j);
					// Removing at the same start index end-start+1 times deletes the whole block,
					// since each removal shifts the next line into that index.
					for (int m = listClass.get(j); m < listClassG.get(j) + 1; m++) {
						System.out.println("需要删除的:" + list.get(a));
						list.remove(a);
					}
				}
			}
			for (int m = 0; m < list.size(); m++) {
				// Every line is written with a CRLF ending, whatever the input's line endings
				// were.
				s = list.get(m) + "\r\n";
				bos.write(s);
			}
			bos.close();
			bis.close();
		} catch (FileNotFoundException e) {
			System.out.println("未找到文件\n");
		} catch (IOException ee) {
			System.out.println("aaa");
		}
	}
}
