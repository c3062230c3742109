/*
 * Runs a background loop that, about every five minutes, calls `PingRecords.clearFirstN(ip, 0)`
 * for each destination holding more than 43200 records.
 */
package agent;

import linux.ping.PingRecords;

public class ClearMgr {
	
	private static boolean available = false;
	
	static void start(){
		available = true;
		new Thread(){
			public void run(){
				while(available){
					for(String ip : PingRecords.ips()){
						if(PingRecords.getRecords(ip).size() > 3600*12)
							PingRecords.clearFirstN(ip , 0);
					}
					// Sixty 5-second sleeps make up the five-minute period. Checking `available`
					// before each sleep lets shutdown end the wait within about 5 seconds.
					for(int i=0;i<60;i++){
						if(available){
							try {
								Thread.sleep(5000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
				
			}
		}.start();
	}
	
	
	
	static void shutdown(){
		available = false;
	}
	
}
