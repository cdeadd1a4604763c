/*
 * Carries one virtual IP action for a device: take over a vIP, relinquish it, or relinquish all
 * vIPs and re-register. The action code from getAction selects the case, and toString renders it
 * for logs.
 */
package com.galvitor.fs.cldb.topology;

import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.proto.Common;

public class ReAssignInfo {
    /**
     * Action codes returned by getAction: 0, 1 and 2, each one more than the previous.
     */
    public static final int TakeOver = 0;
    public static final int Relinquish = (TakeOver + 1);
    public static final int RelinquishAllReReg = (Relinquish + 1);
    
    Common.InterfaceInfo vIpInfo;
    private  Common.InterfaceInfo devInfo;
    private final int relinquish;
    
    public ReAssignInfo(Common.InterfaceInfo vIp , Common.InterfaceInfo dev){
        this(vIp , dev , false );        
    }
    
    /**
     * A true relinquishVip yields the Relinquish code, and false yields TakeOver.
     */
    public ReAssignInfo(Common.InterfaceInfo vIp , Common.InterfaceInfo dev , boolean relinquishVip ){
        vIpInfo = vIp;
        devInfo = dev;
        relinquish = relinquishVip ? Relinquish : TakeOver;
    }
    
    /**
     * Sets only the action, always to RelinquishAllReReg. The argument does not change the result,
     * and both interface infos stay null.
     */
    public ReAssignInfo( boolean dropVipsAndReReg ){
        relinquish = RelinquishAllReReg;
    }
    
    public Common.InterfaceInfo getvIpInfo() {
        return vIpInfo;
    }
    
    public Common.InterfaceInfo getDevInfo() {
        return devInfo;
    }

    public int getAction() {
        return relinquish;
    }

    @Override
    public String toString() {
        StringBuilder sb= new StringBuilder();
        // Returns early because this action carries no vIP or device info to print.
        if (relinquish ==  RelinquishAllReReg){
            sb.append("Relinquish All vIPs & ReRegister" );
            return sb.toString();
            
        }
        if (relinquish ==  Relinquish ){
            sb.append("Relinquish:");
        } else {
            sb.append("TakeOver:");            
        }        
        // The vIP is held as a number and rendered through Util.longToIp.
        sb.append("vIP=").append(Util.longToIp(vIpInfo.getIp()));        
        sb.append(",host=").append(devInfo.getHostname());        
        sb.append("/dev=").append(devInfo.getDevicename());        
        sb.append("/mac=").append(devInfo.getMacaddress());
        return sb.toString();    
    }    
}
