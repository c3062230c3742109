/*
 * Round-trips ping policies through Jackson and prints each result, with no assertions, so any
 * failure shows as an exception out of main. A fixed JSON array of two policies is read into
 * PingPolicy objects with the mapper from JsonHelper and written back out with that same mapper.
 * Then two policies built with the three-argument constructor are written with a plain default
 * ObjectMapper. That output is read back into a list with the same default mapper, which checks
 * that the constructor-built form parses again.
 */
package monitor_agent;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import data.PingPolicy;

import java.util.ArrayList;

import nio.lib.JsonHelper;

public class PingPolicyJsonCheck {
    public static void main(String[] args) throws Exception {
        String json="["
                + "{\"id\":\"340e4278420146f78f5f2d24cd036bae\",\"isNewRecord\":false,\"remarks\":\"\",\"createDate\":\"2017-12-17 13:46:03\",\"updateDate\":\"2017-12-17 13:46:03\",\"agent\":{\"id\":\"53e0f5a4f8d44da58703344ba207e1ec\",\"isNewRecord\":false,\"remarks\":null,\"createDate\":null,\"updateDate\":null,\"agent\":null,\"tcpIp\":null,\"tcpPwd\":null,\"tcpPort\":null,\"multiIpMgrList\":[],\"pingPolicyList\":[]},\"dstIp\":\"10.1.1.102\",\"alias\":\"\",\"pingInterval\":3,\"timeout\":1.0,\"mtrInterval\":300,\"mtrWhenIimesAvg\":3,\"green\":100,\"yellow\":300,\"red\":500}"
                + ",{\"id\":\"8a011c2763ae41d1997adaea551b18d2\",\"isNewRecord\":false,\"remarks\":\"\",\"createDate\":\"2017-12-17 13:46:03\",\"updateDate\":\"2017-12-17 13:46:03\",\"agent\":{\"id\":\"53e0f5a4f8d44da58703344ba207e1ec\",\"isNewRecord\":false,\"remarks\":null,\"createDate\":null,\"updateDate\":null,\"agent\":null,\"tcpIp\":null,\"tcpPwd\":null,\"tcpPort\":null,\"multiIpMgrList\":[],\"pingPolicyList\":[]},\"dstIp\":\"www.baidu.com\",\"alias\":\"\",\"pingInterval\":3,\"timeout\":1.0,\"mtrInterval\":300,\"mtrWhenIimesAvg\":3,\"green\":100,\"yellow\":300,\"red\":500}"
                + "]";
        // The anonymous TypeReference subclass carries the full generic type, so Jackson fills the
        // list with PingPolicy elements and not untyped maps.
        ArrayList<PingPolicy> policies=JsonHelper.getOM().readValue(json, new TypeReference<ArrayList<PingPolicy>>(){});
        System.out.println(JsonHelper.getOM().writeValueAsString(policies));
        
        ArrayList<PingPolicy> newPolicies=new ArrayList<PingPolicy>();
        newPolicies.add(new PingPolicy("10.1.1.102", 1, 1.0));
        newPolicies.add(new PingPolicy("10.1.1.103", 12, 1.1));
        // A fresh default ObjectMapper, not JsonHelper's, so this output and the read on the last
        // line use only default settings.
        String json2=new ObjectMapper().writeValueAsString(newPolicies);
        System.out.println(json2);
        
        String json3="["
                + "{'dst':'10.1.1.102','pingInterval':1,'timeout':1.0,'mtrInterval':300,'mtrWhenTimesAvg':3},"
                + "{'dst':'10.1.1.103','pingInterval':12,'timeout':1.1,'mtrInterval':300,'mtrWhenTimesAvg':3}"
                + "]";
        
        // Parses json2, the text written above, so a policy that serializes but cannot be read
        // back throws here.
        ArrayList<PingPolicy> policiesRead=new ObjectMapper().readValue(json2, new TypeReference<ArrayList<PingPolicy>>() {});
    }
}
