import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Saved settings and records. The record store "settings" holds one record per slot, and the
 * slot is the record id: 1 music, 2 volume, 3 vibration, 4 to 6 options 3 to 5, 7 unlocked
 * tracks, 8 to 17 the arcade records and 18 to 27 the simulator records of tracks 0 to 9.
 */
public final class MathUtil {
    private static final String STORE_NAME = "settings";
    private static final int SLOT_MUSIC = 1;
    private static final int SLOT_VOLUME = 2;
    private static final int SLOT_VIBRATION = 3;
    private static final int SLOT_UNLOCKED = 7;
    private static final int SLOT_ARCADE = 8;
    private static final int SLOT_SIMULATOR = 18;

    /**
     * 0 means music on.
     */
    public static final int loadMusic() {
        return loadInt(SLOT_MUSIC, 0);
    }

    public static final void saveMusic(int value) {
        saveInt(SLOT_MUSIC, value);
    }

    /**
     * Volumes are 1 to 10, and 5 is used until one is saved.
     */
    public static final int loadVolume() {
        return loadInt(SLOT_VOLUME, 5);
    }

    public static final void saveVolume(int value) {
        saveInt(SLOT_VOLUME, value);
    }

    /**
     * 0 means vibration on.
     */
    public static final int loadVibration() {
        return loadInt(SLOT_VIBRATION, 0);
    }

    public static final void saveVibration(int value) {
        saveInt(SLOT_VIBRATION, value);
    }

    /**
     * Options 3 (assist) and 4 (sound effects) use 0 for on, and both start on. Option 5 is the
     * AI mode, 0 to 2, and starts at 1.
     */
    public static final int loadOption(int n) {
        return loadInt(n + 1, n == 5 ? 1 : 0);
    }

    public static final void saveOption(int n, byte value) {
        saveInt(n + 1, value);
    }

    /**
     * Only the first track is open until more are won.
     */
    public static final int loadUnlockedTracks() {
        return loadInt(SLOT_UNLOCKED, 1);
    }

    public static final void saveUnlockedTracks(int value) {
        saveInt(SLOT_UNLOCKED, value);
    }

    public static final void loadArcadeRecord(int track, ScoreRecord r) {
        loadRecord(SLOT_ARCADE + track, r);
    }

    public static final void saveArcadeRecord(int track, ScoreRecord r) {
        saveRecord(SLOT_ARCADE + track, r);
    }

    public static final void loadSimulatorRecord(int track, ScoreRecord r) {
        loadRecord(SLOT_SIMULATOR + track, r);
    }

    public static final void saveSimulatorRecord(int track, ScoreRecord r) {
        saveRecord(SLOT_SIMULATOR + track, r);
    }

    private static final int loadInt(int slot, int defaultValue) {
        byte[] data = read(slot);
        if (data != null) {
            try {
                return new DataInputStream(new ByteArrayInputStream(data)).readInt();
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return defaultValue;
    }

    private static final void saveInt(int slot, int value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeInt(value);
            write(slot, bytes.toByteArray());
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Fills r from the slot. A missing or unreadable record gives the values of a new, empty
     * ScoreRecord.
     */
    private static final void loadRecord(int slot, ScoreRecord r) {
        ScoreRecord source = new ScoreRecord();
        byte[] data = read(slot);
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                ScoreRecord stored = new ScoreRecord();
                stored.setName(in.readUTF());
                stored.setScore(in.readInt());
                stored.setMinutes(in.readInt());
                stored.setSeconds(in.readInt());
                stored.setHundredths(in.readInt());
                source = stored;
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        r.setName(source.getName());
        r.setScore(source.getScore());
        r.setMinutes(source.getMinutes());
        r.setSeconds(source.getSeconds());
        r.setHundredths(source.getHundredths());
    }

    private static final void saveRecord(int slot, ScoreRecord r) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(r.getName());
            out.writeInt(r.getScore());
            out.writeInt(r.getMinutes());
            out.writeInt(r.getSeconds());
            out.writeInt(r.getHundredths());
            write(slot, bytes.toByteArray());
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * The bytes of a slot, or null when the slot does not exist yet, is empty or cannot be read.
     */
    private static final byte[] read(int slot) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() < slot) {
                return null;
            }
            byte[] data = store.getRecord(slot);
            if (data == null || data.length == 0) {
                return null;
            }
            return data;
        } catch (RecordStoreException exception) {
            exception.printStackTrace();
            return null;
        } finally {
            close(store);
        }
    }

    /**
     * Adds empty records until the slot exists, then replaces its data.
     */
    private static final void write(int slot, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE_NAME, true);
            while (store.getNumRecords() < slot) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(slot, data, 0, data.length);
        } catch (RecordStoreException exception) {
            exception.printStackTrace();
        } finally {
            close(store);
        }
    }

    private static final void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException exception) {
                exception.printStackTrace();
            }
        }
    }
}
