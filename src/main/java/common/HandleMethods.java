/*
 * Walks src/main/java (relative to the working directory) recursively, turns each .java path into
 * a class name and loads it. For each class whose name contains "custommethods", it prints every
 * declared method name and calls, on a fresh instance, each method whose name matches methodName
 * ignoring case, with no arguments. Failures are printed, and the walk goes on.
 */
package common;

import java.io.File;
import java.lang.reflect.Method;

public class HandleMethods extends PageObject{

	
	public static void searchCustomMethods(File pageFolder,String methodName) {
		File[] listOfFiles = pageFolder.listFiles();
		for (File file : listOfFiles) {
			if (file.isFile()) {
				if (file.getAbsolutePath().contains(".java")) {
					try {
						// For example ".../src/main/java/common/CustomMethods.java" becomes
						// "common.CustomMethods", which Class.forName can load.
						String className=file.getAbsolutePath().replace("\\", "/").split("/java/")[1].split(".java")[0].replace("/",".");
						Class<?> clazz = Class.forName(className);
						if(clazz.getName().toLowerCase().contains("custommethods")){
							Method[] methods=clazz.getDeclaredMethods();
							for(Method m : methods) {
								System.out.println(m.getName());
								if(m.getName().equalsIgnoreCase(methodName)) {
									Object instance = clazz.newInstance();
									m.invoke(instance);
								}
								
							}
							
						}					 
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}else if (file.isDirectory()) {
				searchCustomMethods(file,methodName);
			}
		}
		
	}
	
	public void run(String methodName) {
		File folder = new File("src/main/java/");
		searchCustomMethods(folder,methodName);
	}
}
