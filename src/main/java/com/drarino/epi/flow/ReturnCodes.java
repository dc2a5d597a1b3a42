/*
 * Reply status codes as long constants. FlowInvoker.executeFlowCall throws a RemoteException for
 * any status other than ER_SUCCESS.
 */
package com.drarino.epi.flow;

public class ReturnCodes 
{
	public static long ER_SUCCESS =  0;
	public static long ER_RETRY_ERROR =           0x4000000;
	public static long ER_CONNECTION_FAILED =     0x4000001;
	public static long ER_RESPONSE_TIMEOUT =       0x4000002;
	public static long ER_ABORT_ERROR =           0x8000000;
	public static long ER_FATAL_ERROR =           0xC000000;
}
