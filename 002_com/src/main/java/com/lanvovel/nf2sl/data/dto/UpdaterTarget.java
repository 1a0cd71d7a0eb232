package com.lanvovel.nf2sl.data.dto;

/**
 * One delivery target of an updater. A new instance is the PRIMARY target; a PEER target carries
 * the peer uuid, a POOL target the pool id.
 */
public class UpdaterTarget {

    private UpdaterTargetType type = UpdaterTargetType.PRIMARY;
    private String peerUuid;
    private Integer poolId;

    public static UpdaterTarget allPeersTarget() {
        UpdaterTarget t = new UpdaterTarget();
        t.setType(UpdaterTargetType.ALL_PEERS);
        return t;
    }

    public static UpdaterTarget peerTarget(String peerUuid) {
        UpdaterTarget t = new UpdaterTarget();
        t.setType(UpdaterTargetType.PEER);
        t.setPeerUuid(peerUuid);
        return t;
    }

    public static UpdaterTarget poolTarget(Integer poolId) {
        UpdaterTarget t = new UpdaterTarget();
        t.setType(UpdaterTargetType.POOL);
        t.setPoolId(poolId);
        return t;
    }

    public UpdaterTargetType getType() {
        return type;
    }

    public void setType(UpdaterTargetType type) {
        this.type = type;
    }

    public String getPeerUuid() {
        return peerUuid;
    }

    public void setPeerUuid(String peerUuid) {
        this.peerUuid = peerUuid;
    }

    public Integer getPoolId() {
        return poolId;
    }

    public void setPoolId(Integer poolId) {
        this.poolId = poolId;
    }
}
