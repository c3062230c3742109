/*
 * Sends a per-minute summary of each destination's ping records to the server as command 30.
 * `eTime` marks the end of the current window. The thread wakes 10 seconds after each window ends
 * and summarises records whose time falls in `(eTime - per, eTime]`. It then moves `eTime` forward
 * one minute. It also keeps a smoothed average per destination, which `MtrMgr` reads.
 */
package agent;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import data.PingReport;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import linux.ping.PingRec;
import linux.ping.PingRecords;

import nio.client.MyTcpClient;
import nio.data.Cmds;
import nio.data.TcpReq;
import nio.data.TcpRsp;
import nio.lib.JsonHelper;

public class PingReportMgr {
	
	private static long per = 60 * 1000;
	
	/**
	 * The index of the last record included per destination, used by `searchFirst` to skip a full
	 * scan.
	 */
	private static Hashtable<String, Integer> lastIndex = new Hashtable<String, Integer>();
	
	/**
	 * Smoothed average latency, weighted 4/5 old and 1/5 new. Example: old 10 and new 20 give 12.
	 */
	private static Hashtable<String, Double> avgs = new Hashtable<String, Double>();
	
	private static long eTime = -1;
	
	
	private static boolean available = false;
	
	@SuppressWarnings("deprecation")
	public static void start(){
		Date date = new Date();
		date.setSeconds(0);
		// Zeroes the seconds, then drops milliseconds with `/1000*1000`, then adds one minute.
		// Starting at 12:34:20 gives an `eTime` of 12:35:00, and the first report runs at 12:35:10
		// covering 12:34:00 to 12:35:00.
		eTime = date.getTime() / 1000*1000 + per ;
		
		available = true;
		new Thread(){
			public void run(){
				try {
					Thread.sleep(Math.max( 1, eTime - System.currentTimeMillis() + 10*1000));
				} catch (InterruptedException e) {}
				while(available){
					mergeAndSend();
					// The 10-second lag allows records stamped just before `eTime` to arrive
					// before the window is summarised.
					long sleepTime = Math.max( 0, eTime - System.currentTimeMillis() + 10*1000);
					System.out.println("ping report sleep "+sleepTime+" ms!");
					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {}
				}
			}
		}.start();
		
	}
	
	
	static void shutdown(){
		available = false;
	}
	
	private static void mergeAndSend(){
		ArrayList<PingReport> prps = new ArrayList<PingReport>();
		
		for(String ip : PingRecords.ips()){
			ArrayList<PingRec> pings =  PingRecords.getRecords(ip);
			
			if(pings == null)
				continue ;
			
			
			synchronized (pings) {
				

				int first = searchFirst(ip);
				int last = searchLast(first, ip);
				
				
				System.out.println("search "+first+"  "+last);
				
				PingReport prp = new PingReport(ip);
				
				double sum = 0;
				int count = 0;
				int miss = 0;
				int noMiss = 0;
				double max = -1;
				double min = 999999;
				
				// A window with fewer than two records is skipped and produces no report.
				if(last <= first)
					continue;
				
				for(int i=first;i<=last;i++){
					PingRec pr = pings.get(i);
					count++;
					if(pr.getTime() >= 0){
						if( pr.getTime() > max) max = pr.getTime();
						if( pr.getTime() < min ) min = pr.getTime();
						noMiss++;
						sum += pings.get(i).getTime();
					}else{
						miss++;
					}
					
					lastIndex.put(ip, last);
				}
				
				// With no successful sample, the average is -1 and max and min keep their start
				// values of -1 and 999999. The smoothed average is left untouched in that case.
				if(noMiss == 0)
					prp.setAvg(-1);
				else{
					prp.setAvg(round3(sum/noMiss));
					
					if(avgs.containsKey(ip)){
						avgs.put(ip, (4 * avgs.get(ip) + round3(sum / noMiss) )/ 5);
					}else{
						avgs.put(ip, round3(sum / noMiss));
					}
				}
				
				
				prp.setNoMiss(noMiss);
				prp.setNow(eTime);
				prp.setCount(count);
				prp.setDst(ip);
				prp.setMax(max);
				prp.setMin(min);
				prp.setMiss(miss);
				prp.setSum( round3(sum));
				
				prps.add(prp);
			}
		}
		if(prps.size() > 0){
			
			try {

				String json = new ObjectMapper().writeValueAsString(prps);
				System.out.println(json);
				
				TcpRsp tcpRsp = MyTcpClient.defaultClient().send(new TcpReq(Cmds.PingReportReq, json));
				System.out.println(" PingReportReq.tcpRsp : "+tcpRsp.getCmd());
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		}else{
			System.out.println("prps size = 0");
		}
		
		// Advances even when the send failed, so a failed window is not re-sent.
		eTime += per;
	}
	
	/**
	 * 查找第一个大于 eTime - per 的元素下标
	 */
	private static int searchFirst(String ip){
		ArrayList<PingRec> pings =  PingRecords.getRecords(ip);
		if(pings != null){
			synchronized (pings) {
				Integer f = lastIndex.get(ip);
				if(f != null){
					// Fast path: when the previous last record is before the window and the next
					// one is inside it, the next one is the start.
					if( pings.get(f).getNow() < eTime - per 
							&& f < pings.size() - 1 
							&& pings.get(f+1).getNow() > eTime - per){
						return f + 1;
					}
				}
				
				System.out.println("rescan "+ip);
				for(int i=0;i<pings.size();i++){
					if( pings.get(i).getNow() > eTime - per){
						return i;
					}
				}
				
			}
		}
		// This is also returned when no record is newer than the window start.
		return 0;
	}
	
	/**
	 * 
	 查找第一个大于 eTime 的元素的前一个下标
	 */
	private static int searchLast(int beginIndex, String ip){
		ArrayList<PingRec> pings =  PingRecords.getRecords(ip);
		if(pings != null){
			synchronized (pings) {
				
				// Starts from `beginIndex`, since everything before it is older than the window.
				for(int i=beginIndex;i<pings.size();i++){
					if( pings.get(i).getNow() > eTime){
						return i - 1;
					}
				}
			}
		}
		// When no record is newer than `eTime`, this gives `beginIndex - 1`, which is treated as
		// an empty window.
		return beginIndex - 1;
	}
	
	
	static Double getAvg(String ip){
		return avgs.get(ip);
	}
	
	private static double round3(double db){
		// Keeps three decimals, so 12.34567 becomes "12.346" and then 12.346, with a decimal point
		// whatever the default locale.
		DecimalFormat df = new DecimalFormat("########.000", DecimalFormatSymbols.getInstance(Locale.ROOT));  
		return Double.valueOf( df.format(db));
	}
	
	public static void main(String[] args){
		ArrayList<PingReport> prps = new ArrayList<PingReport>();
		prps.add(new PingReport("a"));
		prps.add(new PingReport("b"));
		
		try {
			String str = new ObjectMapper().writeValueAsString(prps);
			System.out.println(str);
			ArrayList<PingReport> prps2 = JsonHelper.getOM().readValue(str, new TypeReference<ArrayList<PingReport>>(){});
			System.out.println(prps2.get(1).getDst());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
	
}
