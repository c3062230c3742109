/*
 * Runs MTR traces when a destination's latest ping looks bad and serves the stored output. A loop
 * checks each destination once a second. It triggers when the newest record is negative or exceeds
 * the smoothed average from `PingReportMgr` times the policy's `mtrWhenTimesAvg`. Each trace runs
 * on its own thread and writes under `storePath`. A zero exit code sends command 31 with the
 * output path.
 */
package agent;

import com.fasterxml.jackson.databind.ObjectMapper;

import data.MtrReport;
import data.PingPolicy;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import linux.mtr.MtrExecutor;
import linux.ping.PingRec;
import linux.ping.PingRecords;

import nio.client.MyTcpClient;
import nio.data.Cmds;
import nio.data.TcpReq;

public class MtrMgr {
	
	/**
	 * The start time in milliseconds of the last trace per destination, used to rate-limit traces
	 * by `mtrInterval` seconds.
	 */
	private static Hashtable<String, Long> lastMtr = new Hashtable<String, Long>();
	
	private static boolean available = false;
	
	private static String storePath = "/var/mtr/";
	
	static void start(){
		available = true;
		new Thread(){
			public void run(){
				while(available){
					for(String ip:  PingRecords.ips()){
						if( PingRecords.getRecords(ip).size() > 1){
							PingRec pr = PingRecords.getRecords(ip).get(PingRecords.getRecords(ip).size() - 1);
							Double avg = PingReportMgr.getAvg(ip);
							PingPolicy policy = PingExecutorMgr.getPolicy(ip);
							// There is no average until `PingReportMgr` has produced a report for
							// this destination, so no trace can start before then.
							if(avg == null || policy == null)
								continue ;
							
							// Example: with an average of 20 and `mtrWhenTimesAvg` 3, a trace
							// fires above 60 or on a negative time.
							if( pr.getTime() < 0 || pr.getTime() > avg * policy.getMtrWhenTimesAvg()){
								long now = System.currentTimeMillis();
								// A destination with no earlier trace counts from 0, so its first
								// trigger always passes.
								if( now - (lastMtr.get(ip) == null ? 0 : lastMtr.get(ip)) > policy.getMtrInterval() * 1000L){
									String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
									String time = new SimpleDateFormat("HHmmss").format(new Date());
									try{
										new File(storePath+ip+"/"+date+"/").mkdirs();
									}catch(Exception e){}
									
									// Output path: `<storePath><ip>/<yyyyMMdd>/<HHmmss>_` followed
									// by the latest time value.
									mtr(ip, storePath+ip+"/"+date+"/"+time+"_"+pr.getTime());
									
								}
									
							}
						}
					}
					
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {}
				}
			}
		}.start();
	}
	
	static void shutdown(){
		available = false;
	}
	
	private static void mtr(String ip, String storePath){
			
			new Thread(){
				public void run(){
					try{
						// The stamp is taken when the worker thread starts, before the trace runs.
						lastMtr.put(ip, System.currentTimeMillis());	
						int x = MtrExecutor.execute(ip, storePath);
						System.out.println("mtr : "+x);
						if(x == 0){
							MyTcpClient.defaultClient().send(new TcpReq(Cmds.MtrReportReq, new ObjectMapper().writeValueAsString(new MtrReport(System.currentTimeMillis(), ip, storePath))));
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				
				
			}.start();
			
		
	}
	
	/**
	 * Serves the file requested by command 61.
	 */
	public static String getMtr(String storePath){
		try{
			System.out.println("storePath : "+storePath);
			File base = new File(MtrMgr.storePath).getCanonicalFile();
			File file = new File(storePath).getCanonicalFile();
			// Both paths are made canonical first, so a path such as `/var/mtr/../x` resolves
			// outside the base and returns null.
			if(!file.toPath().startsWith(base.toPath()))
				return null;
			FileInputStream fis = new FileInputStream(file);
			// Sizes the buffer from `available()` and reads the file with a single `read` call.
			byte[] bs = new byte[fis.available()];
			fis.read(bs);
			String s = new String(bs);
			System.out.println("s : "+s);
			fis.close();
			return s;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	public static void main(String[] args){
		
		System.out.println(new SimpleDateFormat("yyyyMMdd").format(new Date()));
		System.out.println(new SimpleDateFormat("HHmmss").format(new Date()));
	}
	
}
