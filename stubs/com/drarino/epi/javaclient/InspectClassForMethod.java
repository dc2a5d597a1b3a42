/*
 * Stand-in for the class InspectClassForMethod of the JavaBridge library (epi_java_bridge.jar),
 * which the Validator only loads to see that the library is on the classpath.
 */
package com.drarino.epi.javaclient;

public class InspectClassForMethod {
}
