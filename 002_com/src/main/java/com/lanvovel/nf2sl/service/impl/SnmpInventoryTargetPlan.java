/*
 * Turns an agent's own update targets, or the inherited updater defaults when it has none, into
 * deduplicated keys. When the SNMP overlay is on, it adds the primary target and one target per
 * discovered pool that the selection lacks. The resolved plan keeps selected, automatic and
 * combined delivery lists, and maps keys back to fresh UpdaterTarget objects on each read. It
 * compares itself with an earlier plan by transport set, by delivery set, or by added and removed
 * targets.
 */
package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.nf2sl.data.dto.UpdaterTarget;
import com.lanvovel.nf2sl.data.dto.UpdaterTargetType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/** Normalizes NFO's configured destinations and discovered SNMP-pool topology. */
public final class SnmpInventoryTargetPlan {
  private final boolean inheritsUpdaterTargets;
  /**
   * Keys of the agent's own targets only; empty when the plan inherits.
   */
  private final List<Key> configured;
  private final List<Key> selected;
  private final List<Key> automatic;
  /**
   * Selected keys followed by automatic ones, with primary moved to the front when it was added
   * automatically.
   */
  private final List<Key> delivery;

  private SnmpInventoryTargetPlan(
      boolean inherits,
      List<Key> configured,
      List<Key> selected,
      List<Key> automatic,
      List<Key> delivery) {
    inheritsUpdaterTargets = inherits;
    this.configured = List.copyOf(configured);
    this.selected = List.copyOf(selected);
    this.automatic = List.copyOf(automatic);
    this.delivery = List.copyOf(delivery);
  }

  /** Keeps automatic discovery separate from user-selected destinations. */
  public static SnmpInventoryTargetPlan resolve(
      List<UpdaterTarget> ownTargets,
      List<UpdaterTarget> updaterTargets,
      Set<Integer> poolIds,
      boolean applySnmpOverlay) {
    // A null or empty own list means inherit; the updater defaults must then have been read, or
    // requireNonNull throws.
    boolean inherits = ownTargets == null || ownTargets.isEmpty();
    List<UpdaterTarget> configured =
        inherits ? Objects.requireNonNull(updaterTargets, "EDFN defaults were not read") : ownTargets;
    List<Key> selected = keys(configured);
    // An empty selection still delivers to the primary target.
    if (selected.isEmpty()) selected = List.of(Key.primary());
    List<Key> automatic = new ArrayList<>();
    if (applySnmpOverlay) {
      // TreeSet sorts pool ids ascending, so automatic pool targets come out in a stable order; a
      // null pool set throws only when the overlay is on.
      Set<Integer> pools = new TreeSet<>(Objects.requireNonNull(poolIds, "SNMP topology was not read"));
      if (!pools.isEmpty()) {
        if (!selected.contains(Key.primary())) automatic.add(Key.primary());
        // With ALL_PEERS selected, per-pool targets are skipped entirely, though primary may still
        // have been added above.
        if (selected.stream().noneMatch(k -> k.type() == UpdaterTargetType.ALL_PEERS)) {
          for (Integer pool : pools) {
            Key target = Key.pool(pool);
            if (!selected.contains(target)) automatic.add(target);
          }
        }
      }
    }
    LinkedHashSet<Key> delivery = new LinkedHashSet<>();
    // For example, selected [PEER a] with pools {3,1} gives automatic [PRIMARY, POOL 1, POOL 3]
    // and delivery [PRIMARY, PEER a, POOL 1, POOL 3].
    if (automatic.contains(Key.primary())) delivery.add(Key.primary());
    delivery.addAll(selected);
    delivery.addAll(automatic);
    return new SnmpInventoryTargetPlan(
        inherits, inherits ? List.of() : keys(ownTargets), selected, automatic, new ArrayList<>(delivery));
  }

  public boolean inheritsUpdaterTargets() {
    return inheritsUpdaterTargets;
  }

  public List<UpdaterTarget> selectedTargets() {
    return toTargets(selected);
  }

  public List<UpdaterTarget> automaticTargets() {
    return toTargets(automatic);
  }

  public List<UpdaterTarget> deliveryTargets() {
    return toTargets(delivery);
  }

  public List<UpdaterTarget> transportTargets() {
    return toTargets(transportKeys());
  }

  /** Compares the transport targets of this plan with those of a previous one, ignoring order. */
  public boolean sameTransportAs(SnmpInventoryTargetPlan previous) {
    return previous != null && new LinkedHashSet<>(transportKeys()).equals(new LinkedHashSet<>(previous.transportKeys()));
  }

  private List<Key> transportKeys() {
    // Without automatic targets only the agent's own keys count, so an inheriting plan with no
    // overlay targets has an empty transport list; any automatic target switches to the full
    // delivery list.
    return automatic.isEmpty() ? configured : delivery;
  }

  /** Empty recipient id stands for the primary target. */
  public static Set<String> recipientIds(List<UpdaterTarget> targets, Map<String, Integer> peerPools) {
    Objects.requireNonNull(peerPools, "Peer membership was not read");
    // With no peer membership or no targets, the result is the primary id alone.
    if (peerPools.isEmpty() || targets.isEmpty()) return Set.of("");
    Set<String> out = new LinkedHashSet<>();
    for (Key k : keys(targets)) {
      switch (k.type()) {
        case PRIMARY -> out.add("");
        case ALL_PEERS -> out.addAll(peerPools.keySet());
        case PEER -> {
          if (peerPools.containsKey(k.peerUuid())) out.add(k.peerUuid());
        }
        // POOL keys collect every peer whose mapped pool equals the key's id; a peer reached by
        // several keys is still added only once.
        case POOL -> peerPools.forEach(
            (uuid, pool) -> {
              if (k.poolId().equals(pool)) out.add(uuid);
            });
        default -> {}
      }
    }
    // Set.copyOf returns an unmodifiable set and does not keep the insertion order built so far.
    return Set.copyOf(out);
  }

  public boolean sameDeliveryAs(SnmpInventoryTargetPlan previous) {
    // Order is ignored, so the same keys in a different order count as the same delivery.
    return previous != null && new LinkedHashSet<>(delivery).equals(new LinkedHashSet<>(previous.delivery));
  }

  public List<UpdaterTarget> addedTargetsComparedTo(SnmpInventoryTargetPlan previous) {
    Objects.requireNonNull(previous, "Previous delivery is unknown");
    // Keys present in this delivery but absent from the previous one, kept in this plan's order.
    return toTargets(delivery.stream().filter(k -> !previous.delivery.contains(k)).toList());
  }

  public List<UpdaterTarget> removedTargetsComparedTo(SnmpInventoryTargetPlan previous) {
    Objects.requireNonNull(previous, "Previous delivery is unknown");
    return toTargets(previous.delivery.stream().filter(k -> !delivery.contains(k)).toList());
  }

  private static List<Key> keys(List<UpdaterTarget> targets) {
    // Duplicate targets collapse to one key, and the first occurrence keeps its position; null
    // targets, missing types, blank peer uuids and null pool ids throw.
    LinkedHashSet<Key> out = new LinkedHashSet<>();
    for (UpdaterTarget t : targets) {
      Objects.requireNonNull(t, "Null target in configured selection");
      UpdaterTargetType type = Objects.requireNonNull(t.getType(), "Target has no type");
      Key key =
          switch (type) {
            case PRIMARY -> Key.primary();
            case ALL_PEERS -> new Key(type, null, null);
            case PEER -> {
              String uuid = t.getPeerUuid();
              if (uuid == null || uuid.isBlank()) {
                throw new IllegalArgumentException("PEER has no uuid");
              }
              yield new Key(type, null, uuid);
            }
            case POOL -> Key.pool(Objects.requireNonNull(t.getPoolId(), "POOL has no id"));
            default -> throw new IllegalArgumentException("Unsupported target type: " + type);
          };
      out.add(key);
    }
    return new ArrayList<>(out);
  }

  private static List<UpdaterTarget> toTargets(List<Key> keys) {
    return keys.stream()
        .map(
            k ->
                switch (k.type()) {
                  // Each call builds new UpdaterTarget objects from the keys, with primary as a
                  // default-constructed target.
                  case PRIMARY -> new UpdaterTarget();
                  case ALL_PEERS -> UpdaterTarget.allPeersTarget();
                  case PEER -> UpdaterTarget.peerTarget(k.peerUuid());
                  case POOL -> UpdaterTarget.poolTarget(k.poolId());
                  default -> throw new IllegalArgumentException("Unsupported target type: " + k.type());
                })
        .toList();
  }

  /**
   * Record equality lets contains and the sets compare targets by type, pool id and peer uuid
   * rather than by object identity.
   */
  private record Key(UpdaterTargetType type, Integer poolId, String peerUuid) {
    private static Key primary() {
      return new Key(UpdaterTargetType.PRIMARY, null, null);
    }

    private static Key pool(Integer id) {
      return new Key(UpdaterTargetType.POOL, Objects.requireNonNull(id), null);
    }
  }
}
