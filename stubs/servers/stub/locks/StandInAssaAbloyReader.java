package stub.locks;

import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.OpeningResult;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger;
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener;

import java.util.EnumSet;

/**
 * Stand-in Assa Abloy lock reader (a device) for the stand-in Mobile Keys SDK in stubs/libs: a tap in
 * proximity offers the reader to the scan's opening triggers; a reader that a trigger opens unlocks
 * (status payload 01 00) when the scan carries its lock service code, else refuses (00 00).
 */
public class StandInAssaAbloyReader {
    private final Reader reader;
    private final int lockServiceCode;

    public StandInAssaAbloyReader(String name, String address, int lockServiceCode) {
        this.reader = new Reader(name, address, EnumSet.of(OpeningType.PROXIMITY));
        this.lockServiceCode = lockServiceCode;
    }

    /** The phone is held at the reader while it scans; false when nothing scans. */
    public boolean tap() {
        ReaderConnectionController controller = MobileKeysApi.getInstance().getReaderConnectionController();
        if (!controller.isScanning()) {
            return false;
        }
        for (OpeningTrigger trigger : controller.getScanConfiguration().getRootOpeningTrigger().getTriggers()) {
            if (trigger.onScanReceived(reader) != OpeningTriggerAction.OPEN) {
                continue;
            }
            boolean right = false;
            for (int code : controller.getScanConfiguration().getLockServiceCodes()) {
                right |= code == lockServiceCode;
            }
            OpeningResult result = new OpeningResult(OpeningStatus.SUCCESS, new byte[]{(byte) (right ? 1 : 0), 0});
            for (ReaderConnectionListener listener : controller.getReaderConnectionListeners()) {
                listener.onReaderConnectionOpened(reader, OpeningType.PROXIMITY);
                listener.onReaderConnectionClosed(reader, result);
            }
        }
        return true;
    }
}
