/*
 * Tracks, per agent id, the latest delivery of an SNMP inventory plan and derives two kinds of
 * pending work: agents whose transport must be announced, and agents whose recipients still need a
 * scan. update rebuilds the state from the current deliveries, redeliver and needsAnnouncement add
 * work, and announced and settled clear it once done.
 */
package com.lanvovel.nf2sl.service.impl;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class SnmpInventoryTargetReconciler {
  record Delivery(
      int agentId,
      int feederId,
      String updaterUid,
      SnmpInventoryTargetPlan plan,
      Set<String> recipients,
      Set<String> selectedRecipients) {
    /**
     * The recipient sets are copied into unmodifiable sets, so passing a null set throws.
     */
    Delivery {
      Objects.requireNonNull(updaterUid);
      Objects.requireNonNull(plan);
      recipients = Set.copyOf(recipients);
      selectedRecipients = Set.copyOf(selectedRecipients);
    }

    boolean sameFeeder(Delivery other) {
      return other != null && feederId == other.feederId && updaterUid.equals(other.updaterUid);
    }
  }

  private final Map<Integer, Delivery> deliveries = new LinkedHashMap<>();
  private final Set<Integer> announcements = new LinkedHashSet<>();
  private final Map<Integer, Set<String>> scans = new LinkedHashMap<>();

  void update(Map<Integer, Delivery> current, boolean automaticEnabled) {
    // Agents missing from the current map lose all their state, which keeps the scans keys a
    // subset of the deliveries keys.
    announcements.retainAll(current.keySet());
    scans.keySet().retainAll(current.keySet());
    deliveries.keySet().retainAll(current.keySet());
    current.forEach(
        (id, next) -> {
          Delivery previous = deliveries.put(id, next);
          boolean sameFeeder = next.sameFeeder(previous);
          // A new agent or a changed feeder always announces; previous.plan() is reached only
          // after sameFeeder has shown previous to be non-null.
          if (!sameFeeder || !next.plan().sameTransportAs(previous.plan())) announcements.add(id);
          if (!automaticEnabled || next.recipients().isEmpty()) {
            scans.remove(id);
            return;
          }
          if (!sameFeeder) scans.remove(id);
          Set<String> pending = scans.computeIfAbsent(id, key -> new LinkedHashSet<>());
          pending.retainAll(next.recipients());
          // A first-seen agent scans only recipients beyond its selected ones, an agent on the
          // same feeder scans only newly added recipients, and an agent on a changed feeder scans
          // all of them.
          Set<String> before =
              previous == null
                  ? next.selectedRecipients()
                  : (sameFeeder ? previous.recipients() : Set.of());
          for (String recipient : next.recipients()) {
            if (!before.contains(recipient)) pending.add(recipient);
          }
          if (pending.isEmpty()) scans.remove(id);
        });
  }

  void redeliver(Set<Integer> feeders) {
    deliveries.forEach(
        (id, d) -> {
          if (feeders.contains(d.feederId()) && !d.recipients().isEmpty()) {
            scans.computeIfAbsent(id, key -> new LinkedHashSet<>()).addAll(d.recipients());
          }
        });
  }

  Set<Integer> announcements() {
    return new LinkedHashSet<>(announcements);
  }

  void announced(int agentId) {
    announcements.remove(agentId);
  }

  void needsAnnouncement(int agentId) {
    announcements.add(agentId);
  }

  Delivery delivery(int agentId) {
    return deliveries.get(agentId);
  }

  Set<Integer> feedersToScan() {
    Set<Integer> out = new LinkedHashSet<>();
    // Because update prunes scans together with deliveries, every scan id has a delivery here, so
    // get does not return null.
    scans.keySet().forEach(id -> out.add(deliveries.get(id).feederId()));
    return out;
  }

  List<Delivery> agentsOf(int feeder) {
    return deliveries.values().stream().filter(d -> d.feederId() == feeder).toList();
  }

  void settled(int feeder) {
    agentsOf(feeder).forEach(d -> scans.remove(d.agentId()));
  }
}
