/*
 * Finds the local JMX connector address of a running JVM on this host using the Attach API. getVMs
 * attaches to every JVM it can and keys each by its descriptor text. getLocalConnection then asks
 * each one for the agent's local connector address and keeps the address of the first whose
 * descriptor contains configString. Every attached VM is detached whether or not it matched.
 */
package com.galvitor.fs.cldb.counters.localjmx;

import com.sun.tools.attach.AttachNotSupportedException;
import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CldbLocalJMX {
    private static final Logger Log = LogManager.getLogger(CldbLocalJMX.class);
    /**
     * Agent property under which a JVM's local management agent publishes its connector address.
     */
    private static final String CONNECTOR_ADDRESS_PROPERTY = "com.sun.management.jmxremote.localConnectorAddress";
    private static final String AGENT_JAR = "management-agent.jar";
    private final String configString;

    public CldbLocalJMX(String configString) {
        this.configString = configString;
    }

    /**
     * Returns the connector address of the first attached VM whose descriptor text contains
     * configString, or null if none does. Every attached VM is detached. Because vms is a HashMap,
     * which of several matching VMs wins is unspecified.
     */
    public String getLocalConnection() {
        Map<String, VirtualMachine> vms = getVMs();
        String localUrl = null;
        for (Map.Entry<String, VirtualMachine> entry : vms.entrySet()) {
            String vmName = entry.getKey();
            VirtualMachine vm = entry.getValue();
            // Once an address is found, the remaining VMs are only detached.
            if (localUrl != null) {
                detachVM(vmName, vm);
                continue;
            }
            // The address is requested before the name check, so a local management agent may be
            // started even in VMs that do not match.
            String connStr = getConnectionString(vm);

            if (connStr == null) {
                Log.error("VM: {} was unable to get JMX String", vmName);
                detachVM(vmName, vm);
                continue;
            }

            // The match is a plain substring test on the descriptor text used as the map key.
            if (!vmName.contains(configString)) {
                try {
                    vm.detach();
                } catch (IOException e) {
                    Log.error("Could not detach from VM: {} Reason:{}", vmName, e.getLocalizedMessage());
                }
                continue;
            }

            Log.info("Found a VM that has the config string: {}", configString);
            localUrl = connStr;
            detachVM(vmName, vm);
        }
        return localUrl;
    }

    private static void detachVM(String vmName, VirtualMachine vm) {
        try {
            vm.detach();
        } catch (IOException e) {
            Log.error("Could not detach from VM: {} Reason:{}", vmName, e.getLocalizedMessage());
        }
    }

    /**
     * Each VM returned is left attached, and the caller must detach it. VMs that refuse attachment
     * are left out of the map.
     */
    private static Map<String, VirtualMachine> getVMs() {
        Map<String, VirtualMachine> result = new HashMap<>();
        List<VirtualMachineDescriptor> list = VirtualMachine.list();
        for (VirtualMachineDescriptor vmd : list) {
            String desc = vmd.toString();
            try {
                VirtualMachine attachedVM = VirtualMachine.attach(vmd);
                result.put(desc, attachedVM);
            } catch (IOException | AttachNotSupportedException e) {
                // VMs that cannot be attached to are skipped
            }
        }
        return result;
    }

    private static String getConnectionString(VirtualMachine vm) {

        try {
            Properties props = vm.getAgentProperties();
            String connectorAddress = props.getProperty(CONNECTOR_ADDRESS_PROPERTY);
            if (connectorAddress == null) {
                Log.info("Could not find " + CONNECTOR_ADDRESS_PROPERTY + " in list of agent properties. Adding agent jar to path and trying again");
                // Starts the JMX management agent inside the target VM, after which the property
                // is read again.
                vm.startLocalManagementAgent();
                props = vm.getAgentProperties();
                connectorAddress = props.getProperty(CONNECTOR_ADDRESS_PROPERTY);
            }
            if (connectorAddress == null) {
                Log.warn("Could not find local JMX connection string");
            } else {
                Log.info("Found local JMX connection string: " + connectorAddress);
            }
            return connectorAddress;
        } catch (Exception e) {
            Log.debug(e.getLocalizedMessage());
            return null;
        }
    }
}
