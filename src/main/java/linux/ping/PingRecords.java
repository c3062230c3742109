/*
 * Process-wide store of PingRec lists keyed by destination and shared by every PingExecutor. A
 * list exists only after init(); append and clearFirstN do nothing for an unknown key, so records
 * that arrive before init are dropped.
 */
package linux.ping;

import java.util.ArrayList;
import java.util.Hashtable;

public class PingRecords {
    private static Hashtable<String, ArrayList<PingRec>> records = new Hashtable<String, ArrayList<PingRec>>();

    public static void append(String ip, PingRec rec){
        if( records.containsKey(ip) ){
            // Changes lock the list itself, so readers of getRecords should hold that same lock
            // while iterating.
            synchronized (records.get(ip)){
                records.get(ip).add( rec );
            }
        }
    }
    public static void clearFirstN(String ip, int firstN) {
        if( records.containsKey(ip) ){
            synchronized (records.get(ip)){
                // firstN must not exceed the list size, because ArrayList.remove(0) on an empty
                // list throws; each removal shifts the remaining entries down.
                for (int i = 0; i < firstN; i++) {
                    records.get(ip).remove(0);
                }
            }
        }
    }

    public static synchronized void exception(String ip, String exception){

    }

    public static synchronized void init(String ip){
        synchronized (records){
            if( !records.containsKey(ip) ){
                // A repeat init keeps the existing list; the capacity of 10240 preallocates room.
                records.put(ip, new ArrayList<PingRec>(10240));
            }
        }
    }

    public static ArrayList<String> ips(){
        ArrayList<String> ips = new ArrayList<String>();
        synchronized (records) {
            // Returns a copy of the keys, so callers can iterate while new destinations are added.
            ips.addAll(records.keySet());
        }
        return ips;
    }
    public static ArrayList<PingRec> getRecords(String ip){
        // Returns the live list, not a copy, and null for a destination that was never
        // initialized.
        return records.get(ip);
    }

    public static void print(){
        for( String ip : records.keySet() ){
            System.out.println("------------------- ip: " + ip + "  --------------------------");
            for(PingRec rec : records.get(ip)){
                System.out.println(rec);
            }
            System.out.println(" === end ===");
        }
    }

    public static void main(String[] args) {
    }
}
