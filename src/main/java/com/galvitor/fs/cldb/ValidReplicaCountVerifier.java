/*
 * Allows deleting container copies only when enough copies sit at the highest epoch.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.proto.CLDBProto;

public class ValidReplicaCountVerifier implements ContainerDeleteVerifier {
    private static final ContainerDeleteVerifier s_instance = new ValidReplicaCountVerifier(); 

    public static final ContainerDeleteVerifier getInstance() {
        return s_instance;
    }

    @Override
    public boolean canDeleteContainerCopies(MutableContainerInfo mCInfo) {
        // Example: 2 copies at the highest epoch against a minimum replication of 2 allow
        // deletion, 1 does not; a volume with no properties always refuses.
        int numCopiesAtHighestEpoch = mCInfo.getNumCopiesAtHighestEpoch(true, true, true);
        CLDBProto.VolumeProperties volProps = getVolumeMap().getVolumeProperties(mCInfo.getVolumeId());
        if (volProps == null) {
            return false;
        }
        int minRepl = getVolumeMap().getMinReplForContainer(mCInfo.getContainerInfo(), volProps);

        return numCopiesAtHighestEpoch >= minRepl;
    }

    /**
     * Package-private so that a subclass in the same package can supply another volume map.
     */
    ActiveVolumeMap getVolumeMap() {
        return ActiveVolumeMap.getInstance();
    }

}
