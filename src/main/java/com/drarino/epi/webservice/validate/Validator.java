/*
 * Checks the JVM's startup classpath for three libraries by loading one known class from each,
 * printing "ok" or a hint per library. Each check runs even if an earlier one failed, so one run
 * reports every missing library.
 */
package com.drarino.epi.webservice.validate;

/**
 * システムのクラスパスやインストールの確認.
 * ・JavaBridgeライブラリがクラスパスに存在するか
 * ・tools.jar がクラスパスに存在するか
 * ・Apache Axisがクラスパスに存在するか
 */
public class Validator {
	public static void main(final String[] astrArgs) {
		// Stays 0 only when all three lookups succeed; any catch sets it to 1.
		int nExitCode = 0;
		System.out.println("Java-Flow-Bridge system validator");
		System.out.println("=========================================");
		System.out.println("");

		// JavaBridge確認
		try {
			// loadClass on the system loader only finds the class and does not initialize it, so
			// the class's static code never runs.
			ClassLoader.getSystemClassLoader().
				loadClass(
						"com.drarino.epi.javaclient.InspectClassForMethod");
			System.out.println("JavaBridge   : ok !!");
		} catch (ClassNotFoundException e) {
			System.out.println("JavaBridge   : Not availabe. ");
			System.out.println(
					"Please check wether epi_java_bridge.jar"
						+" is lacated in the classpath");
			nExitCode = 1;
		}

		System.out.println("");

		// Java-Compiler確認
		try {
			ClassLoader.getSystemClassLoader()
				.loadClass("com.sun.tools.javac.Main");
			System.out.println("Java-Compiler: ok !!");
		} catch (ClassNotFoundException e) {
			System.out.println("Java-Compiler: Not availabe.");
			System.out.println(
					"Please check wether tools.jar is located in the classpath");
			nExitCode = 1;
		}

		System.out.println("");

		// axis確認
		try {
			ClassLoader.getSystemClassLoader()
				 .loadClass("org.apache.axis.wsdl.WSDL2Java");
			System.out.println("Apache-Axis  : ok !!");
		} catch (ClassNotFoundException e) {
			System.out.println("Apache-Axis  : Not available. ");
			System.out.println(
				"Please check wether axisall.jar is located in the classpath");
			nExitCode = 1;
		}
		// The exit status lets calling scripts detect a failure without reading the output.
		System.exit(nExitCode);
	}

}
