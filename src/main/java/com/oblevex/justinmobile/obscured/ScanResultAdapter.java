package com.oblevex.justinmobile.obscured;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** The peripherals of one scan, one entry per address (a newer sighting replaces the older). */
public class ScanResultAdapter {
    private final List<ScannedPeripheral> peripherals = new ArrayList<>();
    private int changes;

    public int getCount() {
        return peripherals.size();
    }

    /** The path loss of the entry, which the scanner compares with its threshold. */
    public int getRssi(int position) {
        // Lower path loss means a stronger signal.
        return peripherals.get(position).getPathLoss();
    }

    public ScannedPeripheral getPeripheral(int position) {
        return peripherals.get(position);
    }

    public void clear() {
        peripherals.clear();
    }

    public void add(ScannedPeripheral peripheral) {
        // Linear search by address. A replaced entry keeps its position in the list.
        for (int i = 0; i < peripherals.size(); i++) {
            if (peripherals.get(i).getAddress().equals(peripheral.getAddress())) {
                peripherals.set(i, peripheral);
                return;
            }
        }
        peripherals.add(peripheral);
    }

    /** Counts the changes; nothing displays this list. */
    public void notifyDataSetChanged() {
        changes++;
    }

    public void sort(Comparator<ScannedPeripheral> comparator) {
        // Sorts in place. The sort is stable, so equal entries keep their order.
        Collections.sort(peripherals, comparator);
    }
}
