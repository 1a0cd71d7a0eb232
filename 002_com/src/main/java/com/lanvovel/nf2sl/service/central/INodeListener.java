package com.lanvovel.nf2sl.service.central;

import com.lanvovel.nf2sl.data.dto.NfoNodeMode;
import com.lanvovel.nf2sl.service.entity.LoadBalancerPool;
import com.lanvovel.nf2sl.service.entity.NfoPeer;
import com.lanvovel.nf2sl.service.entity.UpdaterTargetPeer;

/**
 * Service for listeners of the node mode changes.
 *
 */
public interface INodeListener {

    /**
     * Invoked when node mode is changed.
     *
     * @param oldMode old mode
     * @param newMode new mode
     */
    void onModeChange(NfoNodeMode oldMode, NfoNodeMode newMode);

    /**
     * Saved peers arrive as UpdaterTargetPeer but deleted peers as NfoPeer, so a listener cannot
     * assume one type for both.
     */
    void onPeerSaved(UpdaterTargetPeer updaterTargetPeer);

    void onPeerDeleted(NfoPeer nfoPeer);

    void onPoolSaved(LoadBalancerPool loadBalancerPool);

    void onPoolDeleted(LoadBalancerPool loadBalancerPool);
}
