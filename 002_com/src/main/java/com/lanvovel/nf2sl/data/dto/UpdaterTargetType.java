package com.lanvovel.nf2sl.data.dto;

/**
 * Where an updater delivers: this node (PRIMARY), every peer, one peer or one peer pool.
 */
public enum UpdaterTargetType {
    PRIMARY,
    ALL_PEERS,
    PEER,
    POOL
}
