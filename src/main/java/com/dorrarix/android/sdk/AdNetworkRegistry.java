/*
 * Holds per-network settings maps keyed by network name, along with timeouts and flags, and builds
 * a priority-ordered list of the networks that carry an allocation. allocate rebuilds
 * sortedNetworks from networks and skips the "config" entry. It must run after networks is filled
 * for the list to reflect it.
 */
package com.dorrarix.android.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public final class AdNetworkRegistry
{
  boolean sortAllocations = false;
  boolean enabled = false;
  boolean cacheOnly = true;
  long shortTimeoutMs = 30000L;
  long longTimeoutMs = 120000L;
  HashMap<String, HashMap<String, String>> networks = new HashMap();
  ArrayList<HashMap<String, String>> sortedNetworks = new ArrayList();
  private boolean allocated = false;
  String configName = "";

  AdNetworkRegistry() {}

  final void allocate() {
    this.sortedNetworks = new ArrayList();
    Set keys = this.networks.keySet();
    // stays 1 only while no network has a positive allocation
    int total = 1;
    Iterator iterator = keys.iterator();
    Object key;
    while (iterator.hasNext()) {
      key = iterator.next();
      if (!key.equals("config"))
      {
        HashMap adNetwork = this.networks.get(key);
        if (adNetwork.containsKey("alloc")) {
          this.sortedNetworks.add(adNetwork);
          try
          {
            int allocation = Integer.parseInt((String)adNetwork.get("alloc"));
            int ntotal = total;
            // One positive allocation sets total to 0, and later entries never raise it back.
            if (allocation > 0) ntotal = 0;
            total = ntotal;
          }
          catch (Exception e) {
            // A non-numeric alloc is rewritten as "0", so the entry stays in the sorted list with
            // no weight.
            adNetwork.put("alloc", "0");
          }
        }
      }
    }
    // When no network had a positive allocation, every non-config network gets "1". sortedNetworks
    // holds the same map objects, so it sees the change.
    if (total != 0) {
      iterator = keys.iterator();
      while (iterator.hasNext()) {
        key = iterator.next();
        if (!key.equals("config")) {
          this.networks.get(key).put("alloc", "1");
        }
      }
    }
    Collections.sort(this.sortedNetworks, new Comparator()
    {
      @Override
      public final int compare(Object o1, Object o2) {
        HashMap network1 = (HashMap)o1;
        HashMap network2 = (HashMap)o2;
        String priorityText1 = (String)network1.get("priority");
        String priorityText2 = (String)network2.get("priority");
        // Sorts in ascending numeric priority, e.g. 1 before 5. A missing or non-numeric priority
        // throws out of allocate.
        int priority1 = Integer.parseInt(priorityText1);
        int priority2 = Integer.parseInt(priorityText2);
        return priority1 < priority2 ? -1 : priority1 == priority2 ? 0 : 1;
      } } );
  }
}
