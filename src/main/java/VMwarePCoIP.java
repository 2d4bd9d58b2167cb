/*
 * Samples five groups of PCoIP session performance counters through EgPerfInstrumentation and
 * turns each session instance into one text line. One shared object is created lazily under the
 * syncString lock and holds one monitor object per counter group. getVMwarePCoIPData takes the
 * same lock, so within this class a refresh never overlaps another. For each group it discovers
 * instances, reads one row of doubles per instance and formats the row. It then reuses that result
 * for ten seconds.
 */
import com.eg.EgInstallInfo;

import java.util.ArrayList;

public class VMwarePCoIP {

	/**
	 * Lock shared by getInstance and getVMwarePCoIPData; new String makes an object distinct from
	 * the interned literal, so code that locks the literal "VMwarePCoIP" does not contend with it.
	 */
	public static String syncString = new String("VMwarePCoIP");
	private static VMwarePCoIP vmwarePCoIPObj = null;

	//Object Names
	private static String object1 = "PCoIP Session General Statistics";
	/**
	 * Each object name also starts the output lines of its group, before the ## separator.
	 */
	private static String object2 = "PCoIP Session Audio Statistics";
	private static String object3 = "PCoIP Session Imaging Statistics";
	private static String object4 = "PCoIP Session Network Statistics";
	private static String object5 = "PCoIP Session USB Statistics";

	//Counter Data

	private static String[] counters1 = {"Bytes Received","Bytes Sent"};
	/**
	 * Each counters array lists, in column order, the counters read for the object with the same
	 * number; the formatting loops pick columns by position, so adding or reordering names means
	 * changing the matching loop.
	 */
	private static String[] counters2 = {"Audio Bytes Received","Audio Bytes Sent"};
	private static String[] counters3 = {"Imaging Bytes Received","Imaging Bytes Sent","Imaging Decoder Capability kbit/sec","Imaging Encoded Frames/Sec"};
	private static String[] counters4 = {"Round Trip Latency ms","RX BW kbit/sec","RX Packet Loss %","TX BW kbit/sec","TX Packet Loss %"};
	private static String[] counters5 = {"USB Bytes Received","USB Bytes Sent"};

	/**
	 * outputList holds outList with the formatted lines at index 0 and errList at index 1; all
	 * three are replaced at each refresh.
	 */
	private ArrayList outputList = new ArrayList();
	private ArrayList outList = new ArrayList();
	private ArrayList errList = new ArrayList();

	/**
	 * Value rows per group, used as [instance][counter] in the order of the matching instances and
	 * counters arrays.
	 */
	private double[][] values1 = null;
	private double[][] values2 = null;
	private double[][] values3 = null;
	private double[][] values4 = null;
	private double[][] values5 = null;

	private String[] instances1 = null;
	private String[] instances2 = null;
	private String[] instances3 = null;
	private String[] instances4 = null;
	private String[] instances5 = null;

	/**
	 * One monitor per group, created on first use and kept across refreshes until a read returns
	 * no values.
	 */
	private EgPerfInstrumentation egPerfUtil1 = null;
	private EgPerfInstrumentation egPerfUtil2 = null;
	private EgPerfInstrumentation egPerfUtil3 = null;
	private EgPerfInstrumentation egPerfUtil4 = null;
	private EgPerfInstrumentation egPerfUtil5 = null;

	/**
	 * lastRunTime starts at 0, so the first call always refreshes; cachePeriod is in milliseconds,
	 * so 10000 keeps a result for 10 seconds.
	 */
	private static long lastRunTime = 0;
	private static long cachePeriod = 10000;
	private static ArrayList lastResults = new ArrayList();

	/**
	 * This class is used as a singleton class. This pulls the PCoIP session data and sends the output. 
	 */
	private VMwarePCoIP(){

	}// End Constructor

	/**
	 * Get an instance of the VMwarePCoIP class.
	 * @return Instance of the VMwarePCoIP class.
	 */
	public static VMwarePCoIP getInstance(){
		//Synchronized block with criteria:
		//Two or more current threads have simultaneous access to this singleton object.
		if( vmwarePCoIPObj == null){
			synchronized(syncString){
				//vmwarePCoIPObj is checked once again since another thread may have
				//acquired the lock after the first check above and may have
				//created vmwarePCoIPObj
				if(vmwarePCoIPObj == null){
					vmwarePCoIPObj = new VMwarePCoIP();
				}
			}
		}
		return vmwarePCoIPObj;
	}// End getInstance.

	
	/**
	 * Within the cache window the very same list object is returned: a call 4000 ms after a
	 * refresh gets lastResults itself, so a caller that changes it changes what later callers see
	 * until a call at 10000 ms or more refreshes.
	 */
	public ArrayList getVMwarePCoIPData(){
		synchronized(syncString){
			// Results collected within the cache period are returned as they are
			if(System.currentTimeMillis()-lastRunTime < cachePeriod && lastResults != null )
			{   
				return lastResults;
			}
			else
			{
				// New lists rather than clear(), since the previous outputList is still held as
				// lastResults and may be held by earlier callers.
				outputList = new ArrayList();
				outList = new ArrayList();
				errList = new ArrayList();
				outputList.add(outList);
				outputList.add(errList);
	
				// A null or empty instance array skips the group, so it contributes no lines.
				instances1 = EgPerfInstrumentation.discoverInstances(object1);
	
				if(instances1 != null && instances1.length > 0 ){
					if(egPerfUtil1 == null){
						egPerfUtil1 = new EgPerfInstrumentation();
					}
	
					values1 = egPerfUtil1.getCounterValue(object1, instances1, counters1);
	
					// With no values the monitor is stopped and dropped, so the next refresh
					// builds a new one for this object.
					if(values1 == null || values1.length == 0){
						stopTest1();
						instances1 = null;
					}else{
	
						int count = instances1.length;
						String str;
	
						// Example: instance S1 with row {1024.0, 2048.0} gives "PCoIP Session
						// General Statistics##S1=1024.0#2048.0"; doubles print with their decimal
						// part.
						for(int i=0; i<count; i++){
							//Object##Instance=value#value
							str = object1+"##"+instances1[i]+"="+values1[i][0]+"#"+values1[i][1];
							outList.add(str);
						}
					}
				}
	
				instances2 = EgPerfInstrumentation.discoverInstances(object2);
	
				if(instances2 != null && instances2.length > 0 ){
					if(egPerfUtil2 == null){
						egPerfUtil2 = new EgPerfInstrumentation();
					}
	
					values2 = egPerfUtil2.getCounterValue(object2, instances2, counters2);
	
					if(values2 == null || values2.length == 0){
						stopTest2();
						instances2 = null;
					}else{
	
						int count = instances2.length;
						String str;
	
						for(int i=0; i<count; i++){
							str = object2+"##"+instances2[i]+"="+values2[i][0]+"#"+values2[i][1];
							outList.add(str);
						}
					}
				}
	
				instances3 = EgPerfInstrumentation.discoverInstances(object3);
	
				if(instances3 != null && instances3.length > 0 ){
					if(egPerfUtil3 == null){
						egPerfUtil3 = new EgPerfInstrumentation();
					}
	
					values3 = egPerfUtil3.getCounterValue(object3, instances3, counters3);
	
					if(values3 == null || values3.length == 0){
						stopTest3();
						instances3 = null;
					}else{
	
						int count = instances3.length;
						String str;
	
						for(int i=0; i<count; i++){
							str = object3+"##"+instances3[i]+"="+values3[i][0]+"#"+values3[i][1]+"#"+values3[i][2]+"#"+values3[i][3];
							outList.add(str);
						}
					}
				}
	
				instances4 = EgPerfInstrumentation.discoverInstances(object4);
	
				if(instances4 != null && instances4.length > 0 ){
					if(egPerfUtil4 == null){
						egPerfUtil4 = new EgPerfInstrumentation();
					}
	
					values4 = egPerfUtil4.getCounterValue(object4, instances4, counters4);
	
					if(values4 == null || values4.length == 0){
						stopTest4();
						instances4 = null;
					}else{
	
						int count = instances4.length;
						String str;
	
						for(int i=0; i<count; i++){
							str = object4+"##"+instances4[i]+"="+values4[i][0]+"#"+values4[i][1]+"#"+values4[i][2]+"#"+values4[i][3]+"#"+values4[i][4];
							outList.add(str);
						}
					}
				}
	
				instances5 = EgPerfInstrumentation.discoverInstances(object5);
	
				if(instances5 != null && instances5.length > 0 ){
					if(egPerfUtil5 == null){
						egPerfUtil5 = new EgPerfInstrumentation();
					}
	
					values5 = egPerfUtil5.getCounterValue(object5, instances5, counters5);
	
					if(values5 == null || values5.length == 0){
						stopTest5();
						instances5 = null;
					}else{
	
						int count = instances5.length;
						String str;
	
						for(int i=0; i<count; i++){
							str = object5+"##"+instances5[i]+"="+values5[i][0]+"#"+values5[i][1];
							outList.add(str);
						}
					}
				}
	
				outputList.set(0, outList);
				lastResults = outputList;
				// The time is taken after all five reads, so the 10-second window starts when
				// collection ends.
				lastRunTime = System.currentTimeMillis();
				return outputList;
			}
				
		}
	}// End getVMwarePCoIPData.

	/**
	 * Stops the performance monitor.
	 */
	private void stopTest1(){
		// Safe to call when no monitor exists; the field is cleared either way, and stopTest2 to
		// stopTest5 follow the same pattern.
		if(egPerfUtil1 != null){
			egPerfUtil1.stop();
		}
		egPerfUtil1 = null;
	}// End stopTest1.

	/**
	 * Stops the performance monitor.
	 */
	private void stopTest2(){
		if(egPerfUtil2 != null){
			egPerfUtil2.stop();
		}
		egPerfUtil2 = null;
	}// End stopTest2.
	
	/**
	 * Stops the performance monitor.
	 */
	private void stopTest3(){
		if(egPerfUtil3 != null){
			egPerfUtil3.stop();
		}
		egPerfUtil3 = null;
	}// End stopTest3.
	
	/**
	 * Stops the performance monitor.
	 */
	private void stopTest4(){
		if(egPerfUtil4 != null){
			egPerfUtil4.stop();
		}
		egPerfUtil4 = null;
	}// End stopTest4.
	
	/**
	 * Stops the performance monitor.
	 */
	private void stopTest5(){
		if(egPerfUtil5 != null){
			egPerfUtil5.stop();
		}
		egPerfUtil5 = null;
	}// End stopTest5.

	/**
	 * This is only for unit testing.
	 * @param args optional install directory
	 */
	public static void main(String[] args) {
		VMwarePCoIP perfMonDataObj = VMwarePCoIP.getInstance();

		// An argument overrides the EGVMAGENT_INSTALL_DIR variable; an unset or blank variable
		// leaves EgInstallInfo to resolve the directory itself, and any exception while reading it
		// is ignored.
		if(args.length == 0) {
			try {
				String installDir = System.getenv("EGVMAGENT_INSTALL_DIR");
				if (installDir != null && installDir.trim().length() > 0)
					EgInstallInfo.setInstallDir(installDir);
			} catch(Exception e) {
			}
		}
		else 
			EgInstallInfo.setInstallDir(args[0]);
		
		ArrayList list = perfMonDataObj.getVMwarePCoIPData();
		System.out.println(list);

	}// End Main.

}// End VMwarePCoIP.
