/*
 * Lists nearby printers, one row each, showing the name and an address line. The distance is added
 * to that line only when it is known. The printer list is stored as given, not copied, so count,
 * item and row all read the caller's list directly.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.PrinterOnInfo;

import java.util.List;

/**
 * The printers found near the device: name, address and distance.
 */
public class PrinterAdapter extends BaseIceAdapter {

    /**
     * Shared with the caller. A change to it shows only after the adapter is told its data
     * changed.
     */
    private final List<PrinterOnInfo> printers;

    public PrinterAdapter(Context context, List<PrinterOnInfo> printers) {
        super(context);
        this.printers = printers;
    }

    @Override
    public int getCount() {
        return printers.size();
    }

    @Override
    public PrinterOnInfo getItem(int position) {
        return printers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the list offers one, and otherwise inflates printer_item
        // without attaching it, since the list adds it itself.
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.printer_item, parent, false);
        // For a null distance the row shows only the address. Otherwise the distance follows the
        // address, so an address of "12 Harbour Rd" with a distance of 0.8 shows as "12 Harbour Rd
        // (0.8 km)".
        PrinterOnInfo printer = printers.get(position);
        ((TextView) row.findViewById(R.id.printeritem_name)).setText(printer.name);
        ((TextView) row.findViewById(R.id.printeritem_address)).setText(
                printer.distance == null ? printer.address : printer.address + " (" + printer.distance + " km)");
        return row;
    }
}
